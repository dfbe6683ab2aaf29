/*
 * Thin top-level accessors that get or set the value of one Compose State or MutableState holder
 * of the player screen, with one function per holder and per direction. Reading value inside
 * composition or a snapshot observer records the state as a dependency. Assigning it makes those
 * readers recompose, so callers that go through these functions keep that behaviour.
 */
package com.demo.animeplayer.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.demo.animeplayer.data.repo.PlaySession

/* One-line readers and writers of the player screen's states. */

internal fun readIsPlaying(isPlaying: State<Boolean>): Boolean = isPlaying.value
internal fun readIsEnded(isEnded: State<Boolean>): Boolean = isEnded.value
internal fun readPositionMs(positionMs: State<Long>): Long = positionMs.value
internal fun readDurationMs(durationMs: State<Long>): Long = durationMs.value
internal fun readSession(session: State<PlaySession.Data?>): PlaySession.Data? = session.value

internal fun writeIsPlaying(isPlaying: MutableState<Boolean>, value: Boolean) { isPlaying.value = value }
internal fun writeIsBuffering(isBuffering: MutableState<Boolean>, value: Boolean) { isBuffering.value = value }
internal fun writeIsEnded(isEnded: MutableState<Boolean>, value: Boolean) { isEnded.value = value }
internal fun writeDurationMs(durationMs: MutableState<Long>, value: Long) { durationMs.value = value }
internal fun writePlaybackError(playbackError: MutableState<String?>, value: String?) { playbackError.value = value }
