/*
 * Sets a graphics layer's alpha from an optional pulse value and falls back to a fixed 0.85 when
 * no pulse state is given.
 */
package com.demo.animeplayer.ui.player

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class PulseAlphaBlock(
    private val pulseState: State<Float>?
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = pulseState?.value ?: 0.85f
    }
}
