/*
 * Draws a round, translucent play/pause button that drives an ExoPlayer, for use as
 * animated-visibility content. The shared isEnded and isPlaying states choose both the click
 * action and the icon. The button itself only calls the player, so those states must be updated
 * elsewhere for it to stay in step.
 */
package com.demo.animeplayer.ui.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.android.exoplayer2.ExoPlayer

internal class PlayPauseOverlay(
    private val player: ExoPlayer,
    private val isEnded: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        Surface(shape = CircleShape, color = Color.Black.copy(alpha = 0.45f)) {
            IconButton(
                onClick = {
                    when {
                        // Ended is checked before playing, so a finished video restarts from
                        // position 0 instead of being paused or resumed in place.
                        isEnded.value -> {
                            player.seekTo(0)
                            player.play()
                        }
                        isPlaying.value -> player.pause()
                        else -> player.play()
                    }
                },
            ) {
                // The pause icon shows only while playing and not ended. With isPlaying true after
                // the end, the play arrow appears, matching the restart action.
                if (isPlaying.value && !isEnded.value) {
                    PauseIcon(color = Color.White, modifier = Modifier.size(28.dp))
                } else {
                    Icon(Icons.Default.PlayArrow, contentDescription = "播放", modifier = Modifier.size(34.dp), tint = Color.White)
                }
            }
        }
    }
}
