/*
 * Draws the current gesture hint as white text in a rounded, translucent black box, for use as
 * animated-visibility content (the scope goes unused). It reads the shared hint state, so it
 * recomposes whenever the drag handler writes a new value.
 */
package com.demo.animeplayer.ui.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class GestureHintOverlay(
    private val gestureHint: MutableState<String?>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        Surface(shape = RoundedCornerShape(10.dp), color = Color.Black.copy(alpha = 0.6f)) {
            // A null hint shows an empty label instead of failing.
            Text(gestureHint.value.orEmpty(), modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp), color = Color.White, style = MaterialTheme.typography.labelLarge)
        }
    }
}
