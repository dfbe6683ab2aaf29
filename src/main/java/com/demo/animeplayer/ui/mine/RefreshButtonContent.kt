/*
 * Composable row content for the refresh button, showing a spinner and busy label while refreshing
 * is true, otherwise an icon and idle label.
 */
package com.demo.animeplayer.ui.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class RefreshButtonContent(private val refreshing: MutableState<Boolean>) :
    @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) = with(rowScope) {
        // Reading the state here subscribes this content to it, so it recomposes on each change.
        if (refreshing.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
        } else {
            Icon(Icons.Default.Refresh, null, Modifier.size(18.dp))
        }
        Spacer(Modifier.width(8.dp))
        Text(if (refreshing.value) "正在刷新…" else "刷新订阅源")
    }
}
