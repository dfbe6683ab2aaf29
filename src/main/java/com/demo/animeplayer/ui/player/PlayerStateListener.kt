/*
 * Turns ExoPlayer callbacks into writes on the screen's state holders for playing, buffering,
 * ended, duration and error. When playback ends, the session is read and the view model may be
 * asked to switch to the following episode. That switch happens only when the following episode
 * exists and shares the starting episode's group. Errors are logged and stored as a readable code
 * name, and the stored error is cleared again once the player is ready.
 */
package com.demo.animeplayer.ui.player

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.demo.animeplayer.data.repo.PlaySession
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player

/** 用于将 ExoPlayer 状态回传到 Compose 的监听器. */
internal class PlayerStateListener(
    private val isPlaying: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val viewModel: PlayerViewModel,
    private val isBuffering: MutableState<Boolean>,
    private val isEnded: MutableState<Boolean>,
    private val durationMs: MutableState<Long>,
    private val playbackError: MutableState<String?>,
    private val session: State<PlaySession.Data?>
) : Player.Listener {
    /**
     * ExoPlayer's isPlaying is false while buffering or paused, so this flag is not the same as
     * playWhenReady.
     */
    override fun onIsPlayingChanged(value: Boolean) {
        writeIsPlaying(
            isPlaying = isPlaying,
            value = value
        )
    }

    /**
     * Buffering and ended are both rewritten on every state change, so each flag clears as soon as
     * the player moves to another state.
     */
    override fun onPlaybackStateChanged(state: Int) {
        writeIsBuffering(
            isBuffering = isBuffering,
            value = state == Player.STATE_BUFFERING
        )
        writeIsEnded(
            isEnded = isEnded,
            value = state == Player.STATE_ENDED
        )
        if (state == Player.STATE_READY) {
            // A duration that is zero or negative (unknown durations are reported as a negative
            // constant) keeps the previously stored value instead of overwriting it.
            writeDurationMs(
                durationMs = durationMs,
                value = player.duration.takeIf { dur -> dur > 0 } ?: readDurationMs(durationMs = durationMs)
            )
            // Reaching READY wipes any earlier error text, so a recovery after an error hides the
            // message.
            writePlaybackError(
                playbackError = playbackError,
                value = null
            )
        }
        if (state == Player.STATE_ENDED) {
            val src = readSession(session = session)
            // From startIndex 2 this advances to 3 when that episode exists on the same line.
            // After the line's last episode, or with no session, playback stays ended.
            val next = (src?.startIndex ?: -1) + 1
            // The group comparison uses the session's starting episode, so auto-advance never
            // crosses from one group into another.
            if (src != null && next in src.episodes.indices &&
                src.episodes[next].group == src.episodes[src.startIndex].group) {
                viewModel.switchEpisode(index = next)
            }
        }
    }

    /**
     * Logs with the stack trace under the AnimePlayer tag. The stored text replaces underscores
     * with spaces, for example ERROR_CODE_IO_NETWORK_CONNECTION_FAILED becomes ERROR CODE IO
     * NETWORK CONNECTION FAILED.
     */
    override fun onPlayerError(error: PlaybackException) {
        Log.w(
            "AnimePlayer",
            "ExoPlayer error: ${error.errorCodeName} ${error.message}",
            error
        )
        writePlaybackError(
            playbackError = playbackError,
            value = error.errorCodeName.replace('_', ' ')
        )
    }
}
