/*
 * Zero-argument callback that passes the APK file held in shared state to AppUpdater.install.
 */
package com.demo.animeplayer.ui.mine

import android.content.Context

import androidx.compose.runtime.MutableState

import com.demo.animeplayer.core.update.AppUpdater

import java.io.File

class InstallOfferAction(private val apkFile: MutableState<File?>, private val context: Context) : () -> Unit {
    override fun invoke() {
        val f = apkFile.value
        // A null file means no download has finished yet, so invoking does nothing.
        if (f != null) {
            AppUpdater.install(context, f)
        }
    }
}
