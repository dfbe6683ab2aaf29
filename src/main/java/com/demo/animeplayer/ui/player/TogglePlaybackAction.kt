/*
 * Handles the play button. After playback has ended it seeks to 0 and plays again. Otherwise it
 * pauses or plays according to the stored playing flag.
 */
package com.demo.animeplayer.ui.player

import androidx.compose.runtime.MutableState
import com.google.android.exoplayer2.ExoPlayer

internal class TogglePlaybackAction(
    private val player: ExoPlayer,
    private val isEnded: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Ended is checked first because calling play() alone leaves a finished item in the ended
        // state instead of restarting it.
        if (readIsEnded(isEnded)) {
            player.seekTo(0)
            player.play()
        } else if (readIsPlaying(isPlaying)) player.pause() else player.play()
    }
}
