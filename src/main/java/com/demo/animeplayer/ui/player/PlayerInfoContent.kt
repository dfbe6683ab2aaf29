/*
 * Feeds the player screen's values into PlayerInfoPanel inside an animated-visibility block.
 * Position, duration and the playing flag are taken through the read helpers each time Content
 * runs. Choosing an episode goes to the view model through SwitchEpisodeAction. The play button
 * goes through TogglePlaybackAction, which drives the ExoPlayer directly.
 */
package com.demo.animeplayer.ui.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.demo.animeplayer.data.model.Episode
import com.google.android.exoplayer2.ExoPlayer

internal class PlayerInfoContent(
    private val title: String,
    private val episodes: List<Episode>,
    private val currentIndex: Int,
    private val positionMs: MutableState<Long>,
    private val durationMs: MutableState<Long>,
    private val isPlaying: MutableState<Boolean>,
    private val viewModel: PlayerViewModel,
    private val player: ExoPlayer,
    private val isEnded: MutableState<Boolean>
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Both action objects are rebuilt on every run of Content. The toggle receives the
        // MutableStates themselves, so it checks the ended and playing flags at click time rather
        // than at composition.
        PlayerInfoPanel(
            title = title,
            episodes = episodes,
            currentIndex = currentIndex,
            positionMs = readPositionMs(positionMs),
            durationMs = readDurationMs(durationMs),
            isPlaying = readIsPlaying(isPlaying),
            onSwitch = SwitchEpisodeAction(viewModel = viewModel),
            onTogglePlay =
                TogglePlaybackAction(
                    player = player,
                    isEnded = isEnded,
                    isPlaying = isPlaying
                )
        )
    }
}
