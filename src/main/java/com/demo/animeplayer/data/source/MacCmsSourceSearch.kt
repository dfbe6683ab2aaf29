/*
 * Runs keyword searches and category listings against a MacCms source and parses the fetched pages
 * into briefs. Category filters whose id carries the search type prefix run that type's configured
 * keywords as parallel searches, where each failing search counts as empty; other filters load a
 * listing URL built from the filter.
 */
package com.demo.animeplayer.data.source

import com.demo.animeplayer.data.model.AnimeBrief
import java.net.URLEncoder
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun MacCmsSource.searchOrEmpty(keyword: String): List<AnimeBrief> {
    return try { search(keyword) } catch (_: Throwable) { emptyList() }
}

internal suspend fun MacCmsSource.searchAllKeywords(keywords: List<String>): List<AnimeBrief> {
    return coroutineScope {
        // Keeps the first brief per detailUrl in keyword order, so a show found by several
        // keywords appears once.
        keywords.map { kw -> async { searchOrEmpty(kw) } }.awaitAll().flatten().distinctBy { it.detailUrl }
    }
}

internal suspend fun MacCmsSource.searchAnime(keyword: String): List<AnimeBrief> {
    val query = keyword.trim()
    if (query.isEmpty()) return emptyList()
    val encodedQuery = URLEncoder.encode(query, "UTF-8")
    // Both placeholder forms are filled, e.g. "s?wd=@keyword" with "one piece" becomes
    // "s?wd=one+piece".
    val searchUrl = config.searchTemplate
        .replace("@keyword", encodedQuery)
        .replace("{keyword}", encodedQuery)
    val document = fetchDoc(searchUrl, baseUrl)
    return parseAnimeList(document)
}

internal suspend fun MacCmsSource.fetchCategoryAnimes(filter: CategoryFilter): List<AnimeBrief> {
    val typeId = filter.typeId
    val searchTypeName = when {
        typeId.startsWith(MacCmsSource.SEARCH_TYPE_PREFIX) -> typeId.removePrefix(MacCmsSource.SEARCH_TYPE_PREFIX)
        else -> null
    }
    if (searchTypeName != null) {
        val searchType = config.searchTypes.find { it.first == searchTypeName }
        if (searchType != null) return searchAllKeywords(searchType.second)
        return emptyList()
    }
    val url = buildVodShowUrl(filter)
    val document = fetchDoc(url, baseUrl)
    return parseAnimeList(document)
}
