/*
 * Feeds AnimekoSubscription.parse hand-built subscription JSON and checks the SourceConfig list it
 * returns. Each entry names the subject and channel format it uses while carrying the selectors of
 * all formats, so each assertion shows which selector the named format picked. Other cases cover
 * video matching, header and cookie rewriting, the adult filter, and input that parses to nothing.
 */
package com.demo.animeplayer.data.source

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AnimekoSubscriptionTest {
    /**
     * One web-selector media source: the host sets both the search URL, with its {keyword} marker,
     * and the raw base URL, and searchConfig is spliced in as raw JSON members.
     */
    private fun source(
        name: String,
        host: String,
        searchConfig: String,
        tier: Int = 4,
    ) = """{"factoryId":"web-selector","arguments":{"name":"$name","tier":$tier,
        "searchConfig":{"searchUrl":"https://$host/s?wd={keyword}","rawBaseUrl":"https://$host/",$searchConfig}}}"""

    private fun doc(vararg sources: String) =
        """{"exportedMediaSourceDataList":{"mediaSources":[${sources.joinToString(",")}]}}"""

    /**
     * Every selector block at once, so a wrong format choice would show up as the wrong selector.
     */
    private val selectors = """
        "selectorSubjectFormatA":{"selectLists":"ul a"},
        "selectorSubjectFormatIndexed":{"selectLinks":"li > a.t","selectNames":"li .n"},
        "selectorChannelFormatFlattened":{"selectChannelNames":"div.tabs span","selectEpisodeLists":"div.box ul","selectEpisodesFromList":"a.ep"},
        "selectorChannelFormatNoChannel":{"selectEpisodes":"ul.eps a"}"""

    @Test
    fun subjectAndChannelFormatsPickTheirSelectors() {
        val list = AnimekoSubscription.parse(doc(
            source("Indexed", "www.vdm5.com", """"subjectFormatId":"indexed","channelFormatId":"flattened",$selectors"""),
            source("Plain", "a.example", """"subjectFormatId":"a","channelFormatId":"no-channel",$selectors""", tier = 2),
        ))
        // Plain, tier 2, comes back ahead of Indexed, tier 4, though it is listed after it.
        val plain = list[0]
        val indexed = list[1]
        assertEquals("a-example", plain.id)
        assertEquals("ul a", plain.listSelector)
        // The a format has no name selector and no-channel has no channel selector, so both stay
        // null.
        assertNull(plain.listNameSelector)
        assertEquals("ul.eps a", plain.episodeListSelector)
        assertNull(plain.channelSelector)
        // The {keyword} marker is rewritten to @keyword.
        assertEquals("https://a.example/s?wd=@keyword", plain.searchTemplate)

        assertEquals("vdm5-com", indexed.id)
        assertEquals("li > a.t", indexed.listSelector)
        assertEquals("li .n", indexed.listNameSelector)
        assertEquals("div.tabs span", indexed.channelSelector)
        assertEquals("div.box ul", indexed.episodeListSelector)
        assertEquals("a.ep", indexed.episodeLinkSelector)
        // only verified ids are enabled
        assertTrue(indexed.enabled && indexed.verified)
        assertFalse(plain.enabled || plain.verified)
    }

    @Test
    fun videoMatchingHeadersCookiesAndAdultFilter() {
        // Nested matching is off here, so its regex must be dropped; the lowercase referer key and
        // the cookies string feed the header map, and the blank X-A header is left out.
        val video = """"matchVideo":{"matchVideoUrl":"\\.m3u8","matchNestedUrl":"/jx/","enableNestedUrl":false,
            "addHeadersToVideo":{"referer":"https://r.example/","X-A":" "},"cookies":"k=v"}"""
        val nested = """"matchVideo":{"matchNestedUrl":"/jx/","enableNestedUrl":true}"""
        val list = AnimekoSubscription.parse(doc(
            source("V", "v.example", video),
            source("N", "n.example", nested),
            source("Hanime Club", "club.example", video),
        ))
        // The Hanime Club entry is left out by default; includeAdult keeps all three below.
        assertEquals(listOf("n-example", "v-example"), list.map { it.id })
        val v = list[1]
        assertEquals("\\.m3u8", v.matchVideoRegex)
        assertNull(v.matchNestedUrlRegex)
        assertEquals(mapOf("Referer" to "https://r.example/", "Cookie" to "k=v"), v.videoHeaders)
        assertEquals("/jx/", list[0].matchNestedUrlRegex)
        assertEquals(3, AnimekoSubscription.parse(doc(
            source("V", "v.example", video), source("N", "n.example", nested), source("Hanime Club", "club.example", video),
        ), includeAdult = true).size)
    }

    @Test
    fun malformedOrForeignEntriesGiveNothing() {
        assertTrue(AnimekoSubscription.parse("{not json").isEmpty())
        assertTrue(AnimekoSubscription.lastError != null)
        // A factory other than web-selector yields nothing.
        assertTrue(AnimekoSubscription.parse(doc("""{"factoryId":"rss","arguments":{}}""")).isEmpty())
        // replace rewrites both the search URL and the base URL to ftp, and a non-HTTP source is
        // dropped.
        assertTrue(AnimekoSubscription.parse(doc(source("FTP", "x", "\"x\":1").replace("https://x/", "ftp://x/"))).isEmpty())
    }
}
