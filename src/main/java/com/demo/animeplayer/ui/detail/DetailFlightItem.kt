/*
 * Builds the header item of the detail screen, where the cover image flies from the card it was
 * tapped on into the header. The inner box's position listener writes the header's size and root
 * position into shared states. The composable reads those back to work out the start scale and
 * translation from flightOrigin. Those start values and the flight Animatable feed the layer
 * block, which moves scale and translation toward identity as progress goes from 0 to 1 and adds a
 * vertical shift driven by scrolling. When flightDone turns true a dark scrim fades in, and a
 * bottom gradient with the title, heat and badge is drawn on top.
 */
package com.demo.animeplayer.ui.detail

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.demo.animeplayer.data.model.AnimeDetail
import com.demo.animeplayer.ui.components.AnimeImage
import com.demo.animeplayer.ui.components.CoverOrigin
import com.demo.animeplayer.ui.components.Motion

/**
 * The caller owns targetSize, targetOffset and headerMeasured and shares them with the flight
 * logic. This item only writes them through the position listener and reads them back while
 * composing.
 */
@Composable
internal fun LazyItemScope.DetailFlightItem(
    detail: AnimeDetail,
    targetSize: MutableState<IntSize>,
    targetOffset: MutableState<Offset>,
    headerMeasured: MutableState<Boolean>,
    flightOrigin: CoverOrigin?,
    flight: Animatable<Float, AnimationVector1D>,
    scrollProgress: () -> Float,
    headerPx: Float,
    flightDone: State<Boolean>,
) {
    // The fixed HEADER_HEIGHT height gives the measured header a stable size. The flight's target
    // therefore does not change as the image loads.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(HEADER_HEIGHT.dp),
    ) {
        // This full-size box is the one whose size and root position become the flight target.
        // Because targetSize is read below during composition, each measurement that changes it
        // recomposes this block with new start scales.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned(
                    onGloballyPositioned = headerPositionListener(
                        detail = detail,
                        targetSize = targetSize,
                        targetOffset = targetOffset,
                        headerMeasured = headerMeasured,
                    ),
                ),
        ) {
            // The cover starts at the size and position it had on the previous screen.
            val scaleXStart =
                if (targetSize.value.width > 0 && flightOrigin != null) flightOrigin.width / targetSize.value.width else 1f
            // Start scale is origin size over header size. For example, an origin 120 wide on a
            // 360-wide header gives scaleXStart 0.333, which grows to 1 as progress reaches 1.
            // Before the header has a measured size (0), the start scale falls back to 1 so there
            // is no division by zero.
            val scaleYStart =
                if (targetSize.value.height > 0 && flightOrigin != null) flightOrigin.height / targetSize.value.height else 1f
            // Origin left and top are in root coordinates. The layer block subtracts targetOffset
            // from them, so the translation becomes relative to the header's own position.
            val transXStart = if (flightOrigin != null) flightOrigin.left else 0f
            val transYStart = if (flightOrigin != null) flightOrigin.top else 0f
            // The block form of graphicsLayer reads flight.value and scrollProgress inside the
            // layer block. Each frame of the flight or scroll therefore updates the transform
            // without recomposing this item.
            val imageModifier = Modifier
                .fillMaxSize()
                .graphicsLayer(compositingStrategy = CompositingStrategy.Auto)
                .graphicsLayer(
                    block = flightGraphicsBlock(
                        animatableFlight = flight,
                        scrollProgress = scrollProgress,
                        scaleXStart = scaleXStart,
                        scaleYStart = scaleYStart,
                        transXStart = transXStart,
                        transYStart = transYStart,
                        headerPx = headerPx,
                        targetOffset = targetOffset,
                    ),
                )
            AnimeImage(
                url = detail.brief.coverUrl,
                modifier = imageModifier,
                contentDescription = detail.brief.title,
                crossfadeMs = 0,
            )
        }
        // The scrim appears only after the flight has finished, so it does not tint the cover
        // while it is still moving. Enter uses Motion.easing, while exit keeps the tween's default
        // easing.
        AnimatedVisibility(
            visible = flightDone.value,
            enter = fadeIn(
                animationSpec = tween(
                    durationMillis = Motion.ms(Motion.PRESS),
                    easing = Motion.easing,
                ),
            ),
            exit = fadeOut(
                animationSpec = tween(
                    durationMillis = Motion.ms(Motion.PRESS),
                ),
            ),
        ) {
            // A 20% black overlay over the whole header, drawn above the image because Box draws
            // its children in order.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.2f)),
            )
        }
        // The gradient goes from transparent at the top to the theme background at the bottom.
        // This lets the lower edge of the header merge into the page background behind the title
        // text.
        val headerBrush = Brush.verticalGradient(
            colors = listOf(
                Color.Transparent,
                MaterialTheme.colorScheme.background,
            ),
        )
        // Only the bottom 160dp carries the gradient, so the upper part of the cover stays
        // untinted by it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp)
                .align(Alignment.BottomCenter)
                .background(headerBrush),
        )
        // Declared last, so the text block is drawn over the image, scrim and gradient, anchored
        // at the bottom-left.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(
                    horizontal = 16.dp,
                    vertical = 14.dp,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Long titles are cut to two lines with an ellipsis, which keeps the text block inside
            // the fixed header height.
            Text(
                text = detail.brief.title,
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(modifier = Modifier.height(6.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The heat label is shown only when hot is non-null.
                val heatCounter = detail.hot
                if (heatCounter != null) {
                    Text(
                        text = "热度 " + heatCounter,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // The gap is added only together with the heat label. When heat is absent, the
                    // badge starts flush at the left edge.
                    Spacer(modifier = Modifier.width(12.dp))
                }
                // A blank badge string counts as no badge, so no empty Text is placed in the row.
                val badge = detail.brief.badge?.takeIf { it.isNotBlank() }
                if (badge != null) {
                    Text(
                        text = badge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

/** Records the header's size and position in root as the flight target and marks it measured. */
internal fun headerPositionListener(
    detail: AnimeDetail,
    targetSize: MutableState<IntSize>,
    targetOffset: MutableState<Offset>,
    headerMeasured: MutableState<Boolean>,
): (LayoutCoordinates) -> Unit = { coordinates ->
    targetSize.value = coordinates.size
    targetOffset.value = coordinates.positionInRoot()
    headerMeasured.value = true
}

/**
 * Layer block of the flying cover: scale and translation go from the origin card (start values,
 * in root coordinates) to the header by the flight progress; the header also moves up at half the
 * scrolled distance (parallax). Start values of scale 1 and translation 0 mean there is no origin,
 * so the cover rests in place.
 */
internal fun flightGraphicsBlock(
    animatableFlight: Animatable<Float, AnimationVector1D>,
    scrollProgress: () -> Float,
    scaleXStart: Float,
    scaleYStart: Float,
    transXStart: Float,
    transYStart: Float,
    headerPx: Float,
    targetOffset: MutableState<Offset>,
): GraphicsLayerScope.() -> Unit = {
    val p = animatableFlight.value
    val hasOrigin = scaleXStart != 1f || scaleYStart != 1f || transXStart != 0f || transYStart != 0f
    val startX = if (hasOrigin) transXStart - targetOffset.value.x else 0f
    val startY = if (hasOrigin) transYStart - targetOffset.value.y else 0f
    transformOrigin = TransformOrigin(0f, 0f)
    scaleX = lerp(scaleXStart, 1f, p)
    scaleY = lerp(scaleYStart, 1f, p)
    translationX = lerp(startX, 0f, p)
    translationY = lerp(startY, 0f, p) + scrollProgress() * headerPx / 2f
}
