/*
 * Draws the bottom playback controls over a gradient: a seek slider, elapsed and total time, a
 * playback-speed menu, an episode-list button and a fullscreen toggle. All UI state lives in
 * MutableState holders passed in by the caller, which this composable reads and writes. The slider
 * shows shownProgress as given; drag values go only into scrubValue and reach the player once,
 * when the drag ends. Speed picks update both the speed state and the ExoPlayer, so they stay in
 * step.
 */
package com.demo.animeplayer.ui.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.outlined.PlaylistPlay
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.android.exoplayer2.ExoPlayer

/* ------------------------------------------------------------------ */
/* ------------------ BOTTOM CONTROL BAR ---------------------------- */
/* ------------------------------------------------------------------ */

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AnimatedVisibilityScope.PlayerControlBar(
    scrubbing: MutableState<Boolean>,
    scrubValue: MutableState<Float>,
    shownProgress: Float,
    totalMs: Long,
    player: ExoPlayer,
    positionMs: MutableState<Long>,
    speed: MutableState<Float>,
    speedMenu: MutableState<Boolean>,
    showEpisodeSheet: MutableState<Boolean>,
    fullscreen: MutableState<Boolean>
) {
    // The background fades from transparent at the top to 75% black at the bottom, behind the
    // white text and icons.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(Color.Transparent, Color.Black.copy(alpha = .75f))
                )
            )
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        // The slider keeps its default 0..1 range, so progress and scrubValue are fractions of
        // totalMs. A release at 0.25 with totalMs 1,440,000 seeks to 360,000 ms. positionMs is set
        // to the target right away, so the time label shows the new spot without waiting for a
        // fresh reading from the player. scrubbing is cleared only after the seek call.
        Slider(
            value = shownProgress,
            onValueChange = { v ->
                scrubbing.value = true
                scrubValue.value = v
            },
            onValueChangeFinished = {
                val target = (scrubValue.value * totalMs).toLong()
                player.seekTo(target)
                positionMs.value = target
                scrubbing.value = false
            },
            modifier = Modifier.fillMaxWidth(),
            colors = SliderDefaults.colors(
                thumbColor = Color.White,
                activeTrackColor = MaterialTheme.colorScheme.primary,
                inactiveTrackColor = Color.White.copy(alpha = .3f)
            )
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(formatTime(positionMs.value), color = Color.White, style = MaterialTheme.typography.labelMedium)
            Text(" / ${formatTime(totalMs)}", color = Color.White.copy(alpha = .7f), style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.weight(1f))
            Box {
                // Whole speeds drop the decimal and others keep it, so 1f shows "1x" and 1.25f
                // shows "1.25x". The menu items below use the same rule.
                val speedLabel = if (speed.value % 1f == 0f) "${speed.value.toInt()}x" else "${speed.value}x"
                TextButton(onClick = { speedMenu.value = true }) {
                    Text(speedLabel, color = Color.White)
                }
                // The menu is anchored to this Box and opened through speedMenu. Dismissing it
                // closes it without changing the speed.
                DropdownMenu(expanded = speedMenu.value, onDismissRequest = { speedMenu.value = false }) {
                    // The speeds are a fixed set. A pick closes the menu, stores the value and
                    // applies it to the player in one click.
                    listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f).forEach { sp ->
                        DropdownMenuItem(
                            text = { Text(if (sp % 1f == 0f) "${sp.toInt()}x" else "${sp}x") },
                            onClick = {
                                speedMenu.value = false
                                speed.value = sp
                                player.setPlaybackSpeed(sp)
                            }
                        )
                    }
                }
            }
            // This only raises showEpisodeSheet; showing the sheet is left to whoever observes
            // that flag.
            IconButton(onClick = { showEpisodeSheet.value = true }) {
                Icon(Icons.Outlined.PlaylistPlay, contentDescription = "Episodes", tint = Color.White)
            }
            // Each press flips the flag. The icon shows the exit glyph while the flag is true, and
            // the caller handles the actual screen mode.
            IconButton(onClick = { fullscreen.value = !fullscreen.value }) {
                Icon(
                    if (fullscreen.value) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
                    contentDescription = "Fullscreen",
                    tint = Color.White
                )
            }
        }
    }
}
