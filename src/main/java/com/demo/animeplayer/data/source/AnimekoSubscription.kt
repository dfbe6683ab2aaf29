/*
 * Turns a subscription JSON document of media sources into a sorted list of SourceConfig values.
 * parse finds the media-source array and passes each entry to toConfig. toConfig keeps only
 * web-selector entries and reads their subject, channel and video selectors through readSubject,
 * readChannel and readVideo. fetch downloads the body with HttpKit and hands it to parse. The only
 * shared state is lastError, which parse clears on entry and sets when it catches a failure.
 */
package com.demo.animeplayer.data.source

import com.demo.animeplayer.data.net.HttpKit
import org.json.JSONObject

/**
 * Animeko/Ani 的公开 WebSelector 订阅 → 本地数据源配置。
 *
 * Contract：只解析 factoryId 为 web-selector 的源；其余条目跳过。
 * 订阅 JSON 形如：
 * ```
 * { "exportedMediaSourceDataList": {
 *     "mediaSources": [
 *       { "factoryId": "web-selector",
 *         "arguments": { "name": "...", "iconUrl": "...", "description": "...", "tier": 4,
 *           "searchConfig": { "searchUrl": ".../search.php?searchword={keyword}", "rawBaseUrl": "https://site.example/",
 *             "subjectFormatId": "indexed", "channelFormatId": "no-channel|flattened",
 *             "selectorSubjectFormatA": {...}, "selectorSubjectFormatIndexed": {...},
 *             "selectorChannelFormatFlattened": {...}, "selectorChannelFormatNoChannel": {...},
 *             "matchVideo": { "matchVideoUrl", "matchNestedUrl", "enableNestedUrl", "addHeadersToVideo": {...}, "cookies" } } }
 *     ] } }
 * ```
 * 只有 VERIFIED_IDS 中的已验证源默认开启；订阅中其他源仍会导入，但默认关闭。
 */
object AnimekoSubscription {

    /**
     * Used by fetch when no url is given.
     */
    const val SUBSCRIPTION_URL = "https://sub.creamycake.org/v1/css1.json"

    /** 已验证的源 id；这些源默认启用并标记为已验证。 */
    val VERIFIED_IDS: Set<String> = setOf("vdm5-com", "hc34567-com", "yinghua2-com")

    /** 名称或 host 含这些词的源视为成人站。 */
    private val ADULT_MARKERS = listOf(
        "hanime", "javbus", "jav321", "avmoo", "missav", "18av", "sextb",
        "netflav", "jable", "porntube", "pornhub", "xvideos", "hentai",
    )

    /** 上次解析失败的原因，仅作诊断。 */
    @Volatile
    var lastError: Throwable? = null
        /**
         * Reflects only the most recent parse. It is null after a parse that succeeds, and only
         * this object can assign it.
         */
        private set

    /**
     * Compared exactly, so case matters when matching factoryId.
     */
    private const val FACTORY_WEB_SELECTOR = "web-selector"

    /** 解析订阅 [json] 为本地源配置；无法理解的条目跳过。成人站默认过滤。 */
    fun parse(
        json: String,
        includeAdult: Boolean = false,
        verifiedIds: Set<String> = VERIFIED_IDS,
    ): List<SourceConfig> {
        // Cleared first so that a successful parse does not leave an earlier failure behind.
        lastError = null
        // If two entries derive the same id, distinctBy keeps the first one in array order. The
        // result is then sorted by tier ascending, then by display name.
        return try {
            // A leading byte-order mark is not whitespace, so trim leaves it in place and
            // JSONObject would reject it as the first character.
            val root = JSONObject(json.trim().removePrefix("\uFEFF"))
            // The nested exportedMediaSourceDataList array is preferred over a top-level
            // mediaSources array. If neither exists, the result is an empty list and lastError
            // stays null.
            val list = root.optJSONObject("exportedMediaSourceDataList")
                ?.optJSONArray("mediaSources")
                ?: root.optJSONArray("mediaSources")
                ?: return emptyList()
            (0 until list.length()).mapNotNull { i ->
                list.optJSONObject(i)?.toConfig(includeAdult, verifiedIds)
            }.distinctBy { it.id }.sortedWith(compareBy({ it.tier }, { it.displayName }))
        } catch (t: Throwable) {
            // Any exception, such as malformed JSON, produces an empty list instead of
            // propagating.
            lastError = t
            emptyList()
        }
    }

    /** 拉取并解析订阅。 */
    suspend fun fetch(
        url: String = SUBSCRIPTION_URL,
        includeAdult: Boolean = false,
    ): List<SourceConfig> = parse(HttpKit.getBody(url, null), includeAdult)

    /**
     * Returns null for an entry when: factoryId is not web-selector; arguments or searchConfig is
     * missing; name or searchUrl is blank; no host or http/https origin can be derived; or, with
     * includeAdult false, the entry looks adult.
     */
    private fun JSONObject.toConfig(
        includeAdult: Boolean,
        verifiedIds: Set<String>,
    ): SourceConfig? {
        if (optString("factoryId") != FACTORY_WEB_SELECTOR) return null
        val args = optJSONObject("arguments") ?: return null
        val cfg = args.optJSONObject("searchConfig") ?: return null

        val name = args.optString("name").trim()
        val searchUrl = cfg.optString("searchUrl").trim()
        if (name.isBlank() || searchUrl.isBlank()) return null
        val rawBase = cfg.optString("rawBaseUrl").trim()
        val baseUrl = rawBase.ifBlank { searchUrl }
        val host = baseUrl.hostOf() ?: return null
        val origin = baseUrl.originOf() ?: return null
        if (!includeAdult && isAdult(name, host)) return null

        // 搜索选择器：indexed 取 selectLinks，否则回退 A 型的 selectLists。
        val subjectLinks = readSubject(cfg)
        val episodeLists = readChannel(cfg)
        val video = readVideo(cfg)

        // The id depends only on the host, so entries on the same site collapse in parse. The same
        // id decides both enabled and verified. In the SourceConfig below, tier defaults to 9 and
        // the {keyword} placeholder becomes @keyword.
        val id = idOf(host)
        return SourceConfig(
            id = id,
            displayName = name,
            baseUrl = origin,
            iconUrl = args.optString("iconUrl").trim().ifBlank { null },
            description = args.optString("description").trim().ifBlank { null },
            tier = args.optInt("tier", 9),
            // 仅已验证的源默认开启；其余订阅源默认关闭。
            enabled = id in verifiedIds,
            verified = id in verifiedIds,
            searchTemplate = searchUrl.replace("{keyword}", "@keyword"),
            listSelector = subjectLinks.links,
            listNameSelector = subjectLinks.names,
            channelSelector = episodeLists.names,
            episodeListSelector = episodeLists.lists,
            episodeLinkSelector = episodeLists.link,
            matchVideoRegex = video.matchVideo,
            matchNestedUrlRegex = video.matchNested,
            videoHeaders = video.headers,
        )
    }

    /**
     * Blank selectors are stored as null in all three holders.
     */
    private data class Subject(val links: String?, val names: String?)
    private data class Channel(val names: String?, val lists: String?, val link: String?)
    private data class Video(val matchVideo: String?, val matchNested: String?, val headers: Map<String, String>)

    private fun readSubject(cfg: JSONObject): Subject {
        val fmtId = cfg.optString("subjectFormatId")
        val a = cfg.optJSONObject("selectorSubjectFormatA")
        val lists = a?.optString("selectLists").orEmpty()
        val indexed = cfg.optJSONObject("selectorSubjectFormatIndexed")
        val iNames = indexed?.optString("selectNames").orEmpty()
        val iLinks = indexed?.optString("selectLinks").orEmpty()
        // 格式为 indexed 或未声明、且 indexed 带有 selectLinks 时采用 indexed 选择器，
        // 否则回退 A 型的 selectLists。
        if (if (fmtId == "indexed") iLinks.isNotBlank() else fmtId.isBlank() && iLinks.isNotBlank()) {
            return Subject(iLinks.trim().takeUnless { it.isBlank() }, iNames.trim().takeUnless { it.isBlank() })
        }
        /**
         * Format A has no name selector, so names is always null here.
         */
        return Subject(lists.trim().takeUnless { it.isBlank() }, null)
    }

    private fun readChannel(cfg: JSONObject): Channel {
        val fmtId = cfg.optString("channelFormatId")
        val flat = cfg.optJSONObject("selectorChannelFormatFlattened")
        val nc = cfg.optJSONObject("selectorChannelFormatNoChannel")
        val noChannelList = nc?.optString("selectEpisodes").orEmpty().trim()
        // no-channel wins only when it is declared and actually supplies selectEpisodes.
        if (fmtId == "no-channel" && noChannelList.isNotBlank()) {
            return Channel(names = null, lists = noChannelList, link = null)
        }

        val flatNames = flat?.optString("selectChannelNames").orEmpty().trim()
        val flatLists = flat?.optString("selectEpisodeLists").orEmpty().trim()
        val flatLink = flat?.optString("selectEpisodesFromList").orEmpty().trim()

        // flattened 未给出 selectEpisodeLists 时，回退使用 no-channel 的 selectEpisodes。
        if (flatLists.isBlank() && noChannelList.isNotBlank()) {
            return Channel(names = null, lists = noChannelList, link = null)
        }

        return Channel(
            names = flatNames.takeUnless { it.isBlank() },
            lists = flatLists.takeUnless { it.isBlank() },
            link = flatLink.takeUnless { it.isBlank() },
        )
    }

    private fun readVideo(cfg: JSONObject): Video {
        val mv = cfg.optJSONObject("matchVideo")
        val headers = buildMap {
            // Header names are normalized before the cookies field is applied.
            putAll(readHeaders(mv?.optJSONObject("addHeadersToVideo")))
            val cookies = mv?.optString("cookies")?.trim().orEmpty()
            // Runs after putAll, so a non-blank cookies field replaces any Cookie header taken
            // from addHeadersToVideo.
            if (cookies.isNotBlank()) put("Cookie", cookies)
        }
        // 只有显式 enableNestedUrl=true 时才启用 matchNestedUrl，否则置空。
        val enableNested = mv?.optBoolean("enableNestedUrl", false) == true
        return Video(
            matchVideo = mv?.optString("matchVideoUrl")?.trim().takeUnless { it.isNullOrBlank() },
            matchNested = if (enableNested) mv?.optString("matchNestedUrl")?.trim()
                .takeUnless { it.isNullOrBlank() } else null,
            headers = headers,
        )
    }

    private fun readHeaders(o: JSONObject?): Map<String, String> {
        if (o == null) return emptyMap()
        val out = LinkedHashMap<String, String>()
        // Keys are canonicalized case-insensitively. For example, "referrer" and "REFERER" both
        // become "Referer". If two keys map to the same name, the later one in iteration order
        // wins.
        o.keys().forEach { k ->
            val v = o.optString(k).trim()
            // Empty values are skipped, so they never clear a header.
            if (v.isNotEmpty()) {
                val canon = when (k.lowercase()) {
                    "referer", "referrer" -> "Referer"
                    "origin" -> "Origin"
                    "cookie" -> "Cookie"
                    "user-agent", "useragent" -> "User-Agent"
                    else -> k
                }
                out[canon] = v
            }
        }
        return out
    }

    private fun isAdult(name: String, host: String): Boolean {
        // Name and host are joined with a space and lowercased for plain substring tests. A marker
        // embedded in a longer word also counts as a match.
        val needle = "$name $host".asciiLowercase()
        return ADULT_MARKERS.any { needle.contains(it) }
    }

    private fun String.hostOf(): String? {
        // Returns null when "://" is missing or starts the string, because then there is no
        // scheme.
        val schemeEnd = indexOf("://"); if (schemeEnd <= 0) return null
        val rest = substring(schemeEnd + 3)
        val authority = rest.takeWhile { it != '/' && it != '?' && it != '#' }
        if (authority.isBlank()) return null
        // Strips user info and the port, and unwraps brackets. For example, "u@[::1]:8080" becomes
        // "::1", and "site.example:81" becomes "site.example".
        val hostPort = authority.substringAfterLast('@')
        val host = if (hostPort.startsWith("[")) {
            hostPort.substringAfter('[').substringBefore(']')
        } else hostPort.substringBefore(':')
        return host.ifBlank { null }
    }

    private fun String.originOf(): String? {
        val scheme = substringBefore("://", "").asciiLowercase().takeIf { it == "http" || it == "https" } ?: return null
        hostOf() ?: return null
        // An explicit port and an IPv6 literal's brackets stay in the origin; user info does not.
        val hostPort = substringAfter("://").takeWhile { it != '/' && it != '?' && it != '#' }.substringAfterLast('@')
        return "$scheme://$hostPort/"
    }

    /**
     * 由站点 host 派生源 id：转小写并去掉 www. 前缀，非字母数字字符换成连字符，
     * 再去掉首尾连字符；结果为空时取 "source"。
     */
    fun idOf(host: String): String {
        val ascii = host.asciiLowercase().removePrefix("www.")
        return ascii.map { ch -> if (ch.isLetterOrDigit()) ch else '-' }
            .joinToString("")
            .trim('-')
            .ifBlank { "source" }
    }

    /**
     * Only A to Z are changed; every other character passes through untouched.
     */
    private fun String.asciiLowercase(): String =
        map { ch -> if (ch in 'A'..'Z') ch + ('a' - 'A') else ch }.joinToString("")
}
