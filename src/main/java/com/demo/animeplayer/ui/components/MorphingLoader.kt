/*
 * Draws a looping loader whose outline morphs between polar shapes while it turns. One 0..1
 * progress value drives both keyframe blending and rotation, so a full morph cycle is exactly one
 * turn and the loop restarts without a jump. Each frame eases between two neighbouring keyframes,
 * then rebuilds one remembered path with rewrite and fills it.
 */
package com.demo.animeplayer.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Each entry is lobe count, roundness (1 gives a circle, 0 the deepest notches) and horizontal
 * stretch; the list size also sets the cycle length.
 */
private val ShapeKeyframes = listOf(
    ShapeKey(12f, 0.45f, 1.0f),
    ShapeKey(9f, 0.70f, 1.0f),
    ShapeKey(24f, 1.0f, 1.9f),
    ShapeKey(8f, 0.25f, 1.0f),
    ShapeKey(4f, 0.60f, 1.0f),
    ShapeKey(24f, 1.0f, 1.55f),
    ShapeKey(7f, 0.65f, 1.0f),
)

/**
 * Polygon morph. Seven abstract keyframes cycle through angular/rounded transitions while
 * the shape rotates continuously around its center. With animations disabled the first
 * keyframe is drawn at rest.
 */
@Composable
fun MorphingLoader(
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
    color: Color = MaterialTheme.colorScheme.primary,
) {
    val path = remember { Path() }
    val state = if (Motion.animationsEnabled) {
        // At 650 ms per keyframe, one cycle is 7 × 650 = 4550 ms before Motion.ms scaling.
        val transition = rememberInfiniteTransition(label = "morphLoader")
        val animated by transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(Motion.ms(ShapeKeyframes.size * 650), easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "morphProgress",
        )
        animated
    } else {
        0f
    }
    Canvas(modifier.size(size)) {
        val keyframeProgress = state * ShapeKeyframes.size
        // At state 1.0 the product is 7, and the modulo wraps it to keyframe 0. Example: state 0.5
        // gives 3.5, so index 3 blends toward index 4 at local 0.5, giving 6 vertices.
        val index = keyframeProgress.toInt() % ShapeKeyframes.size
        val local = keyframeProgress - keyframeProgress.toInt()
        val eased = easeInOutCubicEmphasized(local)
        val from = ShapeKeyframes[index]
        val to = ShapeKeyframes[(index + 1) % ShapeKeyframes.size]
        val vertices = lerpFloat(from.vertices, to.vertices, eased)
        val roundness = lerpFloat(from.roundness, to.roundness, eased)
        val stretch = lerpFloat(from.stretch, to.stretch, eased)

        // The shape is built at unit radius, so radius 1 maps to minDimension / √2, widened
        // further by stretch.
        val scale = this.size.minDimension / sqrt(2f)
        withTransform({
            translate(this.size.width / 2f, this.size.height / 2f)
            rotate(360f * state, Offset.Zero)
            scale(scale, scale, Offset.Zero)
        }) {
            rewrite(path, vertices, roundness, stretch)
            drawPath(path, color)
        }
    }
}

private fun rewrite(path: Path, vertices: Float, roundness: Float, stretch: Float) {
    // Clears the previous frame's points, which would otherwise accumulate in the reused path.
    path.reset()
    // Segments follow lobe count: 12 vertices give 48, while 4 gives 16, raised to 24.
    val resolution = (vertices.roundToInt() * 4).coerceIn(24, 64)
    for (step in 0..resolution) {
        val theta = step.toFloat() / resolution * 2f * PI_F
        // Radius dips toward |cos(vertices·θ/2)| as roundness nears 0 and stays 1 at roundness 1.
        val r = 1f - (1f - abs(cos(vertices * theta / 2f))) * (1f - roundness)
        val x = cos(theta) * r * stretch
        val y = sin(theta) * r
        if (step == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
}

private fun lerpFloat(start: Float, stop: Float, fraction: Float): Float =
    start + (stop - start) * fraction

private fun easeInOutCubicEmphasized(t: Float): Float {
    val x = t.coerceIn(0f, 1f)
    // Cubic in-out: t = 0.25 maps to 0.0625 and t = 0.75 to 0.9375.
    return if (x < 0.5f) 4f * x * x * x else 1f - (-2f * x + 2f).let { it * it * it } / 2f
}

private const val PI_F = kotlin.math.PI.toFloat()
