package com.demo.animeplayer.ui.player

import android.app.Activity
import android.media.AudioManager

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

private class DragChangeHandler(
    private val startX: Ref.FloatRef,
    private val scope: PointerInputScope,
    private val startBrightness: Ref.FloatRef,
    private val activity: Activity?,
    private val audioManager: AudioManager,
    private val gestureHint: MutableState<String?>
) : (PointerInputChange, Offset) -> Unit {
    // Volume steps not yet applied, so slow drags made of many small moves still add up.
    private var pendingVolume = 0f

    override fun invoke(change: PointerInputChange, amount: Offset) {
        change.consume()
        // The side comes from where the drag began, not where the pointer is now.
        if (startX.element < scope.size.width / 2f) {
            // An upward drag (negative y) brightens. A drag over the full height changes
            // brightness by 1.0, and the result never goes below 0.02. Each move starts from
            // where the last one left off.
            val delta = amount.y / scope.size.height
            val target = (startBrightness.element - delta).coerceIn(0.02f, 1f)
            startBrightness.element = target
            activity?.window?.run {
                val params = attributes
                params.screenBrightness = target
                attributes = params
            }
            gestureHint.value = "亮度 ${(target * 100).toInt()}%"
        } else {
            val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // A full-height upward drag adds max steps. For example, with max 15, dragging a third
            // of the height up adds 5.
            pendingVolume += -amount.y / scope.size.height * max
            val delta = pendingVolume.roundToInt()
            pendingVolume -= delta
            val target = (cur + delta).coerceIn(0, max)
            // Flag 0 changes the volume without showing the system volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
            gestureHint.value = "音量 $target/$max"
        }
    }
}
