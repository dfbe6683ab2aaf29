/*
 * Holds one video source's configuration and converts it to and from the JSON shape used for
 * storage. toJson writes every field, with absent optional strings as empty strings and pair lists
 * as small arrays. fromJson reverses this, maps blank strings back to null and drops malformed
 * list entries. listToJson and listFromJson apply the same mapping to whole lists, and a built-in
 * entry supplies a ready-made configuration.
 */
package com.demo.animeplayer.data.source

import org.json.JSONArray
import org.json.JSONObject

/**
 * Immutable description of one source: a search URL template, category filters, and optional
 * scraping selectors and regexes. Only id, displayName, baseUrl and searchTemplate have no
 * default.
 */
data class SourceConfig(
    val id: String,
    val displayName: String,
    val baseUrl: String,
    val iconUrl: String? = null,
    val description: String? = null,
    val tier: Int = 9,
    val enabled: Boolean = true,
    val verified: Boolean = false,
    val searchTemplate: String,
    val categoryTypes: List<Pair<String, String>> = emptyList(),
    val categoryTags: List<String> = emptyList(),
    val categoryAreas: List<Pair<String, String>> = emptyList(),
    /** Optional language filters (定制源 JSON `langs`). */
    val categoryLanguages: List<Pair<String, String>> = emptyList(),
    /** Optional fixed keyword lists, one entry per name
     *  (JSON `stypes`). */
    val searchTypes: List<Pair<String, List<String>>> = emptyList(),
    //── Scraper params. All optional.
    // CSS selector for search-result items
    val listSelector: String? = null,
    // name element within a list item
    val listNameSelector: String? = null,
    // channel/server tab labels
    val channelSelector: String? = null,
    // episode list within a channel
    val episodeListSelector: String? = null,
    // episode links
    val episodeLinkSelector: String? = null,
    // regex for video URL sniffing
    val matchVideoRegex: String? = null,
    // regex for nested iframe extraction
    val matchNestedUrlRegex: String? = null,
    // headers sent with video requests
    val videoHeaders: Map<String, String> = emptyMap(),
) {
    /**
     * Keys here use short names (name, desc, search, listSel…) that differ from the property
     * names, and fromJson reads these same keys, so renaming one side breaks the round trip. A
     * null optional string is written as "" and read back as null: iconUrl = null becomes
     * "iconUrl": "" and then null again.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", displayName)
        put("baseUrl", baseUrl)
        put("iconUrl", iconUrl ?: "")
        put("desc", description ?: "")
        put("tier", tier)
        put("enabled", enabled)
        put("verified", verified)
        put("search", searchTemplate)
        val types = JSONArray()
        for ((name, value) in categoryTypes) {
            // Each pair is stored as a two-element array [name, value], the shape readPairs
            // expects.
            types.put(JSONArray().apply { put(name); put(value) })
        }
        put("types", types)
        put("tags", JSONArray(categoryTags))
        val areas = JSONArray()
        for ((name, value) in categoryAreas) {
            areas.put(JSONArray().apply { put(name); put(value) })
        }
        put("areas", areas)
        val langs = JSONArray()
        for ((name, value) in categoryLanguages) {
            langs.put(JSONArray().apply { put(name); put(value) })
        }
        put("langs", langs)
        val stypes = JSONArray()
        for ((name, kws) in searchTypes) {
            stypes.put(JSONArray().apply {
                put(name)
                // The keyword list is nested as an array, giving the [name, [keywords]] layout
                // that readSearchTypes reads.
                put(JSONArray(kws))
            })
        }
        put("stypes", stypes)
        put("listSel", listSelector ?: "")
        put("listNameSel", listNameSelector ?: "")
        put("chSel", channelSelector ?: "")
        put("epListSel", episodeListSelector ?: "")
        put("epLinkSel", episodeLinkSelector ?: "")
        put("videoRegex", matchVideoRegex ?: "")
        put("nestedRegex", matchNestedUrlRegex ?: "")
        put("videoHeaders", JSONObject().also { h ->
            for ((k, v) in videoHeaders) h.put(k, v)
        })
    }

    companion object {
        private const val PLACEHOLDER = "@keyword"

        fun placeholderOf(template: String): String =
            if (template.contains(PLACEHOLDER)) PLACEHOLDER else "{keyword}"

        fun fromJson(o: JSONObject): SourceConfig? {
            val id = o.optString("id").takeIf { it.isNotBlank() } ?: return null
            val search = o.optString("search").takeIf { it.isNotBlank() } ?: return null
            val base = o.optString("baseUrl").takeIf { it.isNotBlank() } ?: return null
            return SourceConfig(
                id = id,
                displayName = o.optString("name").ifBlank { id },
                baseUrl = if (base.endsWith("/")) base else "$base/",
                iconUrl = o.optString("iconUrl").takeIf { it.isNotBlank() },
                description = o.optString("desc").takeIf { it.isNotBlank() },
                tier = o.optInt("tier", 9),
                enabled = o.optBoolean("enabled", true),
                verified = o.optBoolean("verified", false),
                searchTemplate = search,
                categoryTypes = readPairs(o.optJSONArray("types")),
                categoryTags = readStrings(o.optJSONArray("tags")),
                categoryAreas = readPairs(o.optJSONArray("areas")),
                categoryLanguages = readPairs(o.optJSONArray("langs")),
                searchTypes = readSearchTypes(o.optJSONArray("stypes")),
                listSelector = o.optString("listSel").takeIf { it.isNotBlank() },
                listNameSelector = o.optString("listNameSel").takeIf { it.isNotBlank() },
                channelSelector = o.optString("chSel").takeIf { it.isNotBlank() },
                episodeListSelector = o.optString("epListSel").takeIf { it.isNotBlank() },
                episodeLinkSelector = o.optString("epLinkSel").takeIf { it.isNotBlank() },
                matchVideoRegex = o.optString("videoRegex").takeIf { it.isNotBlank() },
                matchNestedUrlRegex = o.optString("nestedRegex").takeIf { it.isNotBlank() },
                videoHeaders = readMap(o.optJSONObject("videoHeaders")),
            )
        }

        /**
         * Serializes the list in order as a JSON array string; listFromJson is the inverse.
         */
        fun listToJson(list: List<SourceConfig>): String {
            val arr = JSONArray()
            for (s in list) arr.put(s.toJson())
            return arr.toString()
        }

        /**
         * Any parse error, such as input that is not an array, yields an empty list instead of
         * throwing. Elements that are not objects, or that fromJson rejects, are dropped, so the
         * result can be shorter than the array.
         */
        fun listFromJson(raw: String): List<SourceConfig> =
            runCatching {
                val arr = JSONArray(raw)
                (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(::fromJson) }
            }.getOrDefault(emptyList())

        /**
         * Skips entries that are not arrays or whose name is blank. The value is kept even when it
         * is blank or absent, since optString gives "" for a missing index. For
         * [["TV","1"],["","2"],"x"] the result is [("TV","1")].
         */
        private fun readPairs(arr: JSONArray?): List<Pair<String, String>> {
            if (arr == null) return emptyList()
            return (0 until arr.length()).mapNotNull { i ->
                val pair = arr.optJSONArray(i) ?: return@mapNotNull null
                val name = pair.optString(0)
                val value = pair.optString(1)
                if (name.isBlank()) null else name to value
            }
        }

        /**
         * Blank entries are dropped, so the list can shrink but never contains empty tags.
         */
        private fun readStrings(arr: JSONArray?): List<String> {
            if (arr == null) return emptyList()
            return (0 until arr.length()).mapNotNull { i ->
                arr.optString(i).takeIf { it.isNotBlank() }
            }
        }

        /**
         * Keeps only keys whose values are not blank: {"Referer":"r","X":""} yields
         * {"Referer"="r"}.
         */
        private fun readMap(o: JSONObject?): Map<String, String> {
            if (o == null) return emptyMap()
            return o.keys().asSequence().mapNotNull { k ->
                val v = o.optString(k)
                if (v.isBlank()) null else k to v
            }.toMap()
        }

        /**
         * Parse `"stypes": [["动漫", ["番剧","剧场版"]], ...]` into
         * `[(name, [keywords])]`. Entries with a blank name or no
         * keywords are skipped.
         */
        private fun readSearchTypes(arr: JSONArray?): List<Pair<String, List<String>>> {
            if (arr == null) return emptyList()
            return (0 until arr.length()).mapNotNull { i ->
                val pair = arr.optJSONArray(i) ?: return@mapNotNull null
                val name = pair.optString(0)
                // An entry whose second element is not an array is dropped, even when its name is
                // valid.
                val kwArr = pair.optJSONArray(1) ?: return@mapNotNull null
                val kws = (0 until kwArr.length()).mapNotNull { j ->
                    kwArr.optString(j).takeIf { it.isNotBlank() }
                }
                if (name.isBlank() || kws.isEmpty()) null else name to kws
            }
        }

        val BUILTIN_7SEFUN = SourceConfig(
            id = "7sefun",
            displayName = "7sefun",
            baseUrl = "https://www.7sefun.top/",
            tier = 0,
            enabled = true,
            verified = true,
            searchTemplate =
                "https://www.7sefun.top/vodsearch/-------------.html?wd=@keyword",
            categoryTypes = listOf(
                "TV番剧" to "1",
                "剧场电影" to "2",
                "特摄剧" to "4"
            ),
            categoryTags = listOf(
                "异世界", "恋爱", "战斗", "热血", "奇幻", "冒险",
                "科幻", "治愈", "校园", "搞笑", "日常", "穿越",
                "百合", "后宫", "推理", "机战", "音乐", "恐怖",
                "惊悚", "泡面番", "游戏改", "小说改", "漫画改", "Netflix"
            ),
            categoryAreas = listOf(
                "日本" to "日本"
            ),
            categoryLanguages = listOf(
                "国语" to "国语",
                "日语" to "日语"
            ),
            searchTypes = listOf(
                "国漫" to listOf(
                    "斗罗大陆",
                    "斗破苍穹",
                    "完美世界",
                    "凡人修仙传",
                    "遮天",
                    "吞噬星空",
                    "眷思量",
                    "时光代理人",
                    "少年歌行",
                    "一念永恒",
                    "沧元图",
                    "神澜奇域",
                    "诛仙",
                    "武动乾坤"
                )
            )
        )
    }
}
