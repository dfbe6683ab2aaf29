package com.demo.animeplayer.data.source

import com.demo.animeplayer.data.model.AnimeBrief
import com.demo.animeplayer.data.model.AnimeDetail
import com.demo.animeplayer.data.model.HomeData
import com.demo.animeplayer.data.model.PlayInfo

/**
 * A pluggable catalogue source.  Each implementation knows how to talk to one
 * cartoon site (or one backend family of sites).
 */
interface AnimeSource {
    /** Stable, short identifier of the source. */
    val id: String

    /** Human-friendly name shown in the source picker. */
    val displayName: String

    /** Default origin URL. */
    val baseUrl: String

    /** Optional short blurb shown under the display name in the picker. */
    val description: String? get() = null

    /**
     * Logo URL shown beside the source in the picker. `null` (the default)
     * means no icon; source implementations opt in by overriding this with a
     * real icon URL.
     */
    val iconUrl: String? get() = null

    // ── Picker metadata ───────────────────────────────────────────────

    /** `true` for vetted / hand-curated sources. */
    val verified: Boolean get() = true

    /** Picker ranking: lower = floated higher.  Defaults to `9`. */
    val tier: Int get() = 9

    /** Result-type chips for the picker filter (e.g. "短视频"). */
    val categoryTypes: List<Pair<String, String>>   // (id, label)

    /** Free-form tag chips, e.g. 热血, 科幻, 校园…. */
    val categoryTags: List<String>

    /** Region chips: 国产, 日漫, 美番. */
    val categoryAreas: List<Pair<String, String>>

    /** Language chips: 国语, 日语, 中字. Empty by default. */
    val categoryLanguages: List<Pair<String, String>> get() = emptyList()

    // ── Network ops ───────────────────────────────────────────────────

    suspend fun fetchHome(): HomeData
    /**
     * typeId should be one of the ids from categoryTypes. Empty tags and a null area or lang mean
     * no constraint, and page counts from 1 by default.
     */
    suspend fun fetchCategory(filter: CategoryFilter): List<AnimeBrief>
    suspend fun search(keyword: String): List<AnimeBrief>
    /**
     * All network ops are suspend functions, so they can only be called from a coroutine or from
     * another suspend function.
     */
    suspend fun fetchDetail(detailUrl: String): AnimeDetail

    /**
     * Some sites hide the real stream behind a second hop (ckplayer iframe,
     * xigua_char, etc).
     */
    suspend fun resolvePlayUrl(playUrl: String): PlayInfo
}
