/*
 * On effect disposal, pauses the player, clears its media items and then releases it; a released
 * ExoPlayer instance must not be used again.
 */
package com.demo.animeplayer.ui.player

import androidx.compose.runtime.DisposableEffectResult
import com.google.android.exoplayer2.ExoPlayer

internal class PlayerReleaseOnDispose(
    private val player: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        player.pause()
        player.clearMediaItems()
        player.release()
    }
}
