/*
 * On effect disposal, unregisters the listener from the player, so later player callbacks stop
 * writing into this screen's state.
 */
package com.demo.animeplayer.ui.player

import androidx.compose.runtime.DisposableEffectResult
import com.google.android.exoplayer2.ExoPlayer

internal class ListenerRemoveOnDispose(
    private val player: ExoPlayer,
    private val listener: PlayerStateListener
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
