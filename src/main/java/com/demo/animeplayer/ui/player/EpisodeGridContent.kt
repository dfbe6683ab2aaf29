/*
 * Builds the lazy-grid content that shows one selectable chip per episode, marks the current
 * episode, and pulses a glow on it only while playback is running.
 */
package com.demo.animeplayer.ui.player

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.demo.animeplayer.data.model.Episode
import com.demo.animeplayer.ui.components.SelectableChip
import com.demo.animeplayer.ui.components.glowPulse

internal fun EpisodeGridContent(
    itemsToRender: List<IndexedValue<Episode>>,
    currentIndex: Int,
    onSelectEpisode: (Int) -> Unit,
    isPlaying: Boolean,
): LazyGridScope.() -> Unit = {
    itemsIndexed(
        items = itemsToRender,
        key = { _, item -> item.index },
    ) { _, indexed ->
        val episode = indexed.value
        // The list index stored in each value, not the grid position, drives the key, this check
        // and the click.
        val isCurrent = indexed.index == currentIndex
        
        // Remembered per callback and index so each chip keeps the same lambda across
        // recompositions.
        val onClick = remember(onSelectEpisode, indexed.index) { { onSelectEpisode(indexed.index) } }
        
        SelectableChip(
            selected = isCurrent,
            onClick = onClick,
            modifier = Modifier.glowPulse(active = isCurrent && isPlaying, color = MaterialTheme.colorScheme.primary, maxBlur = 8.dp, cornerRadius = 10.dp),
        ) {
            EpisodeChipContent(episode, isCurrent)
        }
    }
}
