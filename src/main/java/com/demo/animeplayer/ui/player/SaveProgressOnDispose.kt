/*
 * When the effect is disposed, passes the episode URL, position and duration states to
 * saveCurrentProgress. Progress is therefore saved from the values they hold at that moment, not
 * at composition.
 */
package com.demo.animeplayer.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class SaveProgressOnDispose(
    private val playingEpisodeUrl: MutableState<String>,
    private val positionMs: MutableState<Long>,
    private val durationMs: MutableState<Long>
) : DisposableEffectResult {
    override fun dispose() {
        saveCurrentProgress(
            playingEpisodeUrl = playingEpisodeUrl,
            positionMs = positionMs,
            durationMs = durationMs
        )
    }
}
