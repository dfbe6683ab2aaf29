/*
 * Callback that refreshes the source subscription in a coroutine and reports the outcome via two
 * Compose states.
 */
package com.demo.animeplayer.ui.mine

import androidx.compose.runtime.MutableState
import com.demo.animeplayer.data.source.SourceRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RefreshAction(
    private val scope: CoroutineScope,
    private val refreshing: MutableState<Boolean>,
    private val refreshMessage: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // A refresh already running makes further taps do nothing.
        if (refreshing.value) return
        refreshing.value = true
        // Drop the old message while the new refresh runs.
        refreshMessage.value = null
        scope.launch {
            val r = SourceRegistry.refreshSubscription()
            // Success shows imported and added counts; Failed shows its message.
            refreshMessage.value =
                when (r) {
                    is SourceRegistry.RefreshResult.Success ->
                        "订阅已更新：导入 ${r.imported} 个源（新增 ${r.added} 个）"
                    is SourceRegistry.RefreshResult.Failed -> "刷新失败：${r.message}"
                }
            refreshing.value = false
        }
    }
}
