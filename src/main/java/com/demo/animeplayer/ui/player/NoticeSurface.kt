/*
 * Shows a notice in a rounded, translucent black panel inside an animated-visibility block. The
 * State object itself, not its current value, is handed on to NoticeContent.
 */
package com.demo.animeplayer.ui.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class NoticeSurface(
    private val notice: State<String>
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Padding is 16dp at each side and 20dp on top, with none below. Alpha 0.68 keeps whatever
        // lies behind partly visible.
        Surface(
            modifier = Modifier.padding(
                start = 16.dp,
                top = 20.dp,
                end = 16.dp,
                bottom = 0.dp
            ),
            shape = RoundedCornerShape(10.dp),
            color = Color.Black.copy(alpha = 0.68f),
            content =
                { NoticeContent(notice = notice) }
        )
    }
}
