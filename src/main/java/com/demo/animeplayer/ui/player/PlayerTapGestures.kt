/*
 * Handles taps on the player surface. A single tap toggles the controls, and a double tap rewinds,
 * fast-forwards or toggles playback depending on which third of the width was hit.
 */
package com.demo.animeplayer.ui.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

import com.google.android.exoplayer2.ExoPlayer

internal suspend fun PointerInputScope.detectPlayerTaps(
    player: ExoPlayer,
    positionMs: MutableState<Long>,
    gestureHint: MutableState<String?>,
    controlsVisible: MutableState<Boolean>
) {
    detectTapGestures(
        onDoubleTap = { offset ->
            val w = size.width.toFloat()
            when {
                // For example, at a width of 900 px, x below 300 rewinds, x above 600 skips ahead,
                // and anything between toggles play.
                offset.x < w / 3f -> {
                    // Clamped at zero, so a rewind from 4 s lands at 0 rather than -6 s.
                    val target = (player.currentPosition - 10_000L).coerceAtLeast(0L)
                    player.seekTo(target)
                    positionMs.value = target
                    gestureHint.value = "快退 10 秒"
                }
                offset.x > w * 2f / 3f -> {
                    val target = player.currentPosition + 10_000L
                    player.seekTo(target)
                    positionMs.value = target
                    gestureHint.value = "快进 10 秒"
                }
                else -> if (player.isPlaying) player.pause() else player.play()
            }
        },
        onTap = { controlsVisible.value = !controlsVisible.value },
    )
}
