/*
 * Turns vertical drags on the player into screen-brightness changes on the left half and
 * music-volume changes on the right half, writing the new level into the shared hint text. It runs
 * as a suspend pointer-input block, so the drag start x and the unapplied volume fraction live as
 * locals that every drag start resets. Drags that move 24 px or more sideways from their start are
 * consumed but change nothing.
 */
package com.demo.animeplayer.ui.player

import android.app.Activity
import android.media.AudioManager
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

internal class GestureDragHandler(
    private val activity: Activity,
    private val audioManager: AudioManager,
    private val gestureHint: MutableState<String?>,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        var startX = 0f
        var startBrightness = 0.5f
        // Volume steps not yet applied, so slow drags made of many small moves still add up.
        var pendingVolume = 0f
        scope.detectDragGestures(
            onDragStart = { offset ->
                startX = offset.x
                pendingVolume = 0f
                startBrightness = activity.window.attributes.screenBrightness.takeIf { it >= 0f } ?: 0.5f
            },
            onDrag = { change, dragAmount ->
                change.consume()
                val dx = change.position.x - startX
                if (abs(dx) < 24f) {
                    val isLeftSide = startX < scope.size.width / 2f
                    if (isLeftSide) {
                        val delta = -dragAmount.y / scope.size.height
                        val attrs = activity.window.attributes
                        // A negative window brightness means no override, so it counts as 0.5
                        // before the clamp to 0.05..1. Dragging up 100 px on a 1000 px tall area
                        // adds 0.1, taking 0.5 to 0.6.
                        attrs.screenBrightness = (attrs.screenBrightness.takeIf { it >= 0f } ?: 0.5f).plus(delta).coerceIn(0.05f, 1f)
                        activity.window.attributes = attrs
                        gestureHint.value = "亮度 ${(attrs.screenBrightness * 100).toInt()}%"
                    } else {
                        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                        // With max volume 15 and height 1000, a 20 px upward move adds 0.3 steps.
                        // toInt truncates toward zero, so nothing is applied until the total
                        // reaches 1.2 after four moves. One step is then applied and 0.2 carries
                        // over, in either direction.
                        pendingVolume += -dragAmount.y / scope.size.height * maxVolume
                        val delta = pendingVolume.toInt()
                        pendingVolume -= delta
                        val newVolume = (currentVolume + delta).coerceIn(0, maxVolume)
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0)
                        gestureHint.value = "音量 ${newVolume * 100 / maxVolume}%"
                    }
                }
            },
        )
    }
}
