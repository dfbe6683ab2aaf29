/*
 * Lets a DisposableEffect cancel the pending auto-hide job, if one is stored, when the effect is
 * disposed.
 */
package com.demo.animeplayer.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

internal class AutoHideJobDisposable(private val autoHideJob: MutableState<Job?>): DisposableEffectResult {
    override fun dispose() {
        autoHideJob.value?.cancel()
    }
}
