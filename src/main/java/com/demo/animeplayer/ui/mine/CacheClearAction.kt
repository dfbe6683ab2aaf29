/*
 * No-argument callback that empties the anime detail cache and Coil's memory and disk image
 * caches, then raises the cleared flag.
 */
package com.demo.animeplayer.ui.mine

import android.content.Context
import androidx.compose.runtime.MutableState
import coil.Coil
import com.demo.animeplayer.data.repo.AnimeRepository

internal class CacheClearAction(
    private val context: Context,
    private val cacheCleared: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // 清掉详情缓存 + Coil 内存 & 磁盘缓存
        AnimeRepository.clear()
        // A loader with no cache of a given kind simply skips that clear.
        Coil.imageLoader(context).memoryCache?.clear()
        Coil.imageLoader(context).diskCache?.clear()
        cacheCleared.value = true
    }
}
