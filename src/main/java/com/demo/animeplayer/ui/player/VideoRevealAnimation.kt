/*
 * Runs the video reveal from 0 to 1 once play info is ready, as a suspend block over a coroutine
 * scope. With null info it returns and leaves the animatable untouched.
 */
package com.demo.animeplayer.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import com.demo.animeplayer.data.model.PlayInfo
import com.demo.animeplayer.ui.components.Motion
import kotlinx.coroutines.CoroutineScope

internal class VideoRevealAnimation(
    private val readyInfo: PlayInfo?,
    private val videoReveal: Animatable<Float, AnimationVector1D>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        readyInfo ?: return
        // Snapping to 0 first makes each run start the reveal from the beginning.
        videoReveal.snapTo(0f)
        videoReveal.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = Motion.ENTER, easing = Motion.easing),
        )
    }
}
