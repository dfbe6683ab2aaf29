/*
 * Runs one update check and turns its result into a UiState, storing the offer details when an
 * update exists.
 */
package com.demo.animeplayer.ui.mine

import androidx.compose.runtime.MutableState

import com.demo.animeplayer.core.update.AppUpdater

import java.util.concurrent.CancellationException

internal suspend fun checkForUpdate(info: MutableState<AppUpdater.UpdateInfo?>, state: MutableState<UiState>) {
    // The try expression is evaluated before it is assigned, so info is already set by the time
    // state becomes Available.
    state.value = try {
        when (val r = AppUpdater.check()) {
            is AppUpdater.CheckResult.Available -> {
                info.value = r.info
                UiState.Available
            }
            AppUpdater.CheckResult.UpToDate -> UiState.Latest
        }
    } catch (e: CancellationException) {
        throw e  // 取消异常继续抛出，不算检查失败
    } catch (e: Throwable) {
        UiState.Error(e.message ?: "检查失败")
    }
}
