/*
 * Caches source results in memory: each lookup builds a key from the source id, returns the stored
 * value unless force is set, and otherwise calls the source, stores the result, trims the map and
 * recounts. Home holds one entry, while the search and detail maps hold up to 48 each. cacheCount
 * is the sum of all three.
 */
package com.demo.animeplayer.data.repo

import com.demo.animeplayer.data.model.AnimeBrief
import com.demo.animeplayer.data.model.AnimeDetail
import com.demo.animeplayer.data.model.HomeData
import com.demo.animeplayer.data.source.AnimeSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 进程内数据仓库（单例）：缓存首页 / 搜索 / 详情结果。
 *
 * 只做内存缓存，不做磁盘持久化。
 *
 * 当前缓存条目数通过 cacheCount 暴露，供 UI 观察。
 */
object AnimeRepository {

    // 首页：一份，记录对应源的 id；源不同则不命中
    private val homeCache = MutableStateFlow<Pair<String, HomeData>?>(null)

    // 详情：按 "sourceId:detailUrl" 缓存
    private val detailCache = MutableStateFlow<Map<String, AnimeDetail>>(mutableMapOf())

    // 搜索：按 "sourceId:keyword" 缓存
    private val searchCache = MutableStateFlow<Map<String, List<AnimeBrief>>>(mutableMapOf())

    /** 当前缓存条目数。 */
    private val _cacheCount = MutableStateFlow(0)
    val cacheCount: StateFlow<Int> = _cacheCount

    // ---------------- 首页 ----------------

    /** 缓存命中直接返回；force=true 强制刷新。 */
    suspend fun getHome(source: AnimeSource, force: Boolean = false): HomeData {
        if (!force) {
            val cached = homeCache.value
            // A home cached for a different source counts as a miss and is overwritten below.
            if (cached != null && cached.first == source.id) {
                return cached.second
            }
        }
        // With force set, the read is skipped, but the fresh result still replaces the cache.
        val data = source.fetchHome()
        homeCache.value = source.id to data
        recount()
        return data
    }

    // ---------------- 搜索 ----------------

    suspend fun search(source: AnimeSource, keyword: String, force: Boolean = false): List<AnimeBrief> {
        // Only the key uses the trimmed keyword, so " a " and "a" share one entry.
        val key = "${source.id}:${keyword.trim()}"
        if (!force) {
            searchCache.value[key]?.let { return it }
        }
        val list = source.search(keyword)
        // Map plus returns a new insertion-ordered map with a new key placed last. A key already
        // present keeps its old position.
        searchCache.value = trimmed(searchCache.value + (key to list))
        recount()
        return list
    }

    // ---------------- 详情 ----------------

    suspend fun getDetail(source: AnimeSource, detailUrl: String, force: Boolean = false): AnimeDetail {
        val key = "${source.id}:$detailUrl"
        if (!force) {
            detailCache.value[key]?.let { return it }
        }
        val detail = source.fetchDetail(detailUrl)
        // 更新缓存（不可变：换新映射）
        detailCache.value = trimmed(detailCache.value + (key to detail))
        recount()
        return detail
    }

    // ---------------- 管理 ----------------

    /** 清空全部缓存。 */
    fun clear() {
        // Replaces all three caches, so recount drops cacheCount to 0.
        homeCache.value = null
        detailCache.value = mutableMapOf()
        searchCache.value = mutableMapOf()
        recount()
    }

    /** 源切换时清空全部缓存。 */
    fun onSourceChanged() {
        clear()
    }

    private fun recount() {
        val detail = detailCache.value.size
        val search = searchCache.value.size
        val home = if (homeCache.value != null) 1 else 0
        // Example: 3 details, 2 searches and a home give 6. The most it can reach is 48 + 48 + 1 =
        // 97.
        _cacheCount.value = detail + search + home
    }

    // 超过上限就按插入顺序丢掉最老的条目，避免无界占用。
    private const val MAX_CACHE_ENTRIES = 48
    private fun <V> trimmed(map: Map<String, V>): Map<String, V> {
        if (map.size <= MAX_CACHE_ENTRIES) return map
        // Example: with 49 entries, the first one inserted is dropped and the last 48 are kept, in
        // order.
        return map.entries.toList().takeLast(MAX_CACHE_ENTRIES).associate { it.key to it.value }
    }
}
