package com.demo.animeplayer.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * A "connected" selector — a segmented row of equal-weight
 * cells that fuse into a single shape. Interior corners stay tight so the
 * cells read as ONE group, while the two outer corners are fully rounded.
 *
 * The selected cell eases (fill + text) smoothly while the cell corners animate:
 *  - the *focused* index (leader) eases into fully rounded;
 *  - neighbours ease back to the base tight corner;
 *  - only the remainder from base to fully-tight cycles press feedback,
 *    so a released tab does not keep tiny tight corners.
 *
 * Designed for short labels (a single word or two).
 *
 * @param animatedPosition Live, fractional focused index for in-progress drags.
 */
@Composable
fun ConnectedTabs(
    labels: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    animatedPosition: Float? = null,
) {
    // An empty list draws nothing.
    if (labels.isEmpty()) return

    val fallback by animateFloatAsState(
        targetValue = selectedIndex.toFloat(),
        animationSpec = tween(Motion.ms(Motion.NORMAL), easing = Motion.easing),
        label = "connectedTabsPosition",
    )
    // A live drag position overrides the eased value, which otherwise follows selectedIndex over
    // 280 ms.
    val active = animatedPosition ?: fallback

    val totalHeight = 40.dp
    val gutter = 2.dp
    // Half the row height gives semicircular ends, and each segment is drawn at outer * 2, so it
    // matches totalHeight.
    val outer = totalHeight / 2

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(totalHeight),
        horizontalArrangement = Arrangement.spacedBy(gutter),
        verticalAlignment = Alignment.Top,
    ) {
        // Each cell's focus falls off linearly with distance from active and is clamped to 0..1.
        // With active = 1.3, cell 1 gets 0.7, cell 2 gets 0.3, and cell 0 gets 0.
        labels.forEachIndexed { index, label ->
            val focus = (1f - abs(active - index)).coerceIn(0f, 1f)
            ConnectedSegment(
                label = label,
                selection = focus,
                isLeading = index == 0,
                isTrailing = index == labels.lastIndex,
                outerCorner = outer,
                onClick = remember(onSelect, index) { { onSelect(index) } },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun ConnectedSegment(
    label: String,
    selection: Float,
    isLeading: Boolean,
    isTrailing: Boolean,
    outerCorner: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme

    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val squish by animateFloatAsState(
        targetValue = if (pressed) 1f else 0f,
        animationSpec = tween(Motion.ms(Motion.QUICK), easing = Motion.easing),
        label = "connectedSegmentPress",
    )

    // With a 20dp outer corner, an unselected released cell has 8dp corners and a fully pressed
    // one has 4dp. A fully selected cell has 20dp whatever the press, because squish is scaled by
    // 1 - selection.
    val baseInner = 8.dp
    val press = 4.dp
    // A released tab settles back to the tight base; only press feedback
    // cycles toward the tighter corner.
    val inner = (outerCorner - baseInner) * selection + baseInner +
        (press - baseInner) * squish * (1f - selection)

    // With a single label, the cell is both leading and trailing, so all four corners are outer.
    val shape = RoundedCornerShape(
        topStart = if (isLeading) outerCorner else inner,
        bottomStart = if (isLeading) outerCorner else inner,
        topEnd = if (isTrailing) outerCorner else inner,
        bottomEnd = if (isTrailing) outerCorner else inner,
    )

    val containerColor = lerpColor(colors.surfaceVariant, colors.primary, selection)
    val contentColor = lerpColor(colors.onSurfaceVariant, colors.onPrimary, selection)
    // Weight switches at the midpoint instead of easing, so it changes once as focus passes 0.5.
    val weight = if (selection > 0.5f) FontWeight.SemiBold else FontWeight.Normal

    Surface(
        onClick = onClick,
        modifier = modifier.height(outerCorner * 2),
        shape = shape,
        color = containerColor,
        interactionSource = interaction,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = label,
                modifier = Modifier.padding(horizontal = 8.dp),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = weight,
                color = contentColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

private fun lerpColor(start: Color, stop: Color, fraction: Float): Color =
    androidx.compose.ui.graphics.lerp(start, stop, fraction.coerceIn(0f, 1f))
