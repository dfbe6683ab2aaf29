/*
 * Click handler that starts the APK download, sharing its state holders with downloadOffer so the
 * UI can follow progress and the outcome.
 */
package com.demo.animeplayer.ui.mine

import android.content.Context

import androidx.compose.runtime.MutableState

import com.demo.animeplayer.core.update.AppUpdater

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class UpdateOfferStartAction(
    private val scope: CoroutineScope,
    private val phase: MutableState<OfferPhase>,
    private val context: Context,
    private val info: AppUpdater.UpdateInfo,
    private val progress: MutableState<Float>,
    private val apkFile: MutableState<File?>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Set before launching, so the UI sees Downloading immediately, before the coroutine runs.
        phase.value = OfferPhase.Downloading
        // The download lives in the caller's scope, and because cancellation is rethrown, a
        // cancelled download leaves the phase at Downloading.
        scope.launch {
            downloadOffer(
                context = context,
                info = info,
                progress = progress,
                apkFile = apkFile,
                phase = phase,
                error = error,
            )
        }
    }
}
