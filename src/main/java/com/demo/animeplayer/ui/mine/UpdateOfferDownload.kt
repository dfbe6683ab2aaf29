/*
 * Downloads the offered APK, writing progress into shared state, and ends in Ready or Failed, with
 * an error message for Failed.
 */
package com.demo.animeplayer.ui.mine

import android.content.Context

import androidx.compose.runtime.MutableState

import com.demo.animeplayer.core.update.AppUpdater

import java.io.File
import java.util.concurrent.CancellationException

internal suspend fun downloadOffer(
    context: Context,
    info: AppUpdater.UpdateInfo,
    progress: MutableState<Float>,
    apkFile: MutableState<File?>,
    phase: MutableState<OfferPhase>,
    error: MutableState<String>,
) {
    try {
        val f = AppUpdater.download(
            context.applicationContext, info
        ) { p -> progress.value = p }
        // The file is stored before the phase changes, so code that reacts to Ready always finds a
        // file to install.
        apkFile.value = f
        phase.value = OfferPhase.Ready
    } catch (e: CancellationException) {
        throw e  // 取消异常继续抛出，不算下载失败
    } catch (e: Throwable) {
        // On failure only error and phase change, and progress keeps its last reported value.
        error.value = e.message ?: "下载失败"
        phase.value = OfferPhase.Failed
    }
}
