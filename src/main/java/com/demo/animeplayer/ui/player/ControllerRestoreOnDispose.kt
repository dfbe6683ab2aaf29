/*
 * Restores the window when a composable effect leaves composition. Dispose shows the system bars
 * again and resets the requested orientation to unspecified, so the system picks it. A null
 * controller or activity is simply skipped.
 */
package com.demo.animeplayer.ui.player

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class ControllerRestoreOnDispose(
    private val controller: WindowInsetsControllerCompat?,
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        controller?.show(WindowInsetsCompat.Type.systemBars())
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
