/*
 * Runs when a drag begins and records the start x and the window's current brightness into shared
 * refs, which the drag-change handling then reads and updates.
 */
package com.demo.animeplayer.ui.player

import android.app.Activity

import androidx.compose.ui.geometry.Offset

import kotlin.jvm.internal.Ref

private class DragStartHandler(
    private val startX: Ref.FloatRef,
    private val activity: Activity?,
    private val startBrightness: Ref.FloatRef
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        startX.element = offset.x
        val cur = activity?.window?.attributes?.screenBrightness ?: -1f
        // Android reports -1 when the window has no brightness override, and there may be no
        // activity, so start from 0.5.
        startBrightness.element = if (cur in 0f..1f) cur else 0.5f
    }
}
