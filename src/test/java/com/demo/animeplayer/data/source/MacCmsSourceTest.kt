/*
 * Runs MacCmsSource against the stub sites, started once per class, with the built-in 7sefun
 * config and with configs taken by id from the fetched subscription. It covers the home page,
 * search and category listing, detail parsing, the chain that turns a play page into a media URL,
 * and a local server whose redirect points back to itself.
 */
package com.demo.animeplayer.data.source

import com.demo.animeplayer.startStub
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MacCmsSource against the stand-in sites (stubs/). */
@RunWith(RobolectricTestRunner::class)
class MacCmsSourceTest {
    companion object {
        /**
         * JUnit needs a static method for BeforeClass, hence JvmStatic inside the companion.
         */
        @JvmStatic @BeforeClass fun stub() = startStub()
    }

    private val site = MacCmsSource(SourceConfig.BUILTIN_7SEFUN)
    /**
     * first throws when the subscription has no source with this id, failing the test at that
     * point.
     */
    private fun subscribed(id: String) =
        MacCmsSource(runBlocking { AnimekoSubscription.fetch() }.first { it.id == id })
    /**
     * Expected media URLs follow host/media/key.ext, where key is id-line-episode.
     */
    private fun media(host: String, key: String, ext: String = "mp4") = "https://$host/media/$key.$ext"

    @Test
    fun homeSearchAndCategory() = runBlocking {
        val home = site.fetchHome()
        // Six banner entries; the first list item carries the title, absolute detail and cover
        // URLs, the status badge and the source id.
        assertEquals(6, home.banner.size)
        val first = home.items.first()
        assertEquals("斗罗大陆", first.title)
        assertEquals("https://www.7sefun.top/voddetail/101.html", first.detailUrl)
        assertEquals("https://www.7sefun.top/cover/101.png", first.coverUrl)
        assertEquals("更新至03集", first.badge)
        assertEquals("7sefun", first.sourceId)

        assertEquals(5, site.search("星海余烬").size)
        assertTrue(site.search("没有这部番").isEmpty())
        // a keyword type runs every keyword of its list and merges the hits
        val guoman = site.fetchCategory(CategoryFilter(site.searchTypeId("国漫")))
        assertEquals(15, guoman.size)

        // The path holds type, area, tags, language and page in fixed dash-separated slots, with
        // empty slots kept; only the tag set is percent-encoded.
        assertEquals(
            "https://www.7sefun.top/vodshow/1-日本--%E7%83%AD%E8%A1%80%2C%E6%9C%BA%E6%88%98-国语----3---.html",
            site.buildVodShowUrl(CategoryFilter("1", linkedSetOf("热血", "机战"), "日本", "国语", 3)),
        )
        // Type 1 lists 45 items at 20 per page, so page 3 holds the last 5.
        assertEquals(listOf(20, 20, 5), (1..3).map { site.fetchCategory(CategoryFilter("1", page = it)).size })
        assertEquals(15, site.fetchCategory(CategoryFilter("1", tags = setOf("热血"))).size)
    }

    @Test
    fun detailSplitsTitleAndStatusAndGroupsEpisodesByLine() = runBlocking {
        // The raw title carries the status, which moves into hot while the title keeps only the
        // name.
        val d = site.fetchDetail("https://www.7sefun.top/voddetail/104.html")
        assertEquals("星海余烬", d.brief.title)
        assertEquals("更新至03集", d.hot)
        assertEquals("https://www.7sefun.top/cover/104.png", d.brief.coverUrl)
        assertTrue(d.intro.startsWith("星际战争结束百年之后"))
        assertEquals(listOf("线路一", "线路二"), d.episodes.map { it.group }.distinct())
        assertEquals("https://www.7sefun.top/vodplay/104-2-3.html", d.episodes.last().playUrl)

        // selector sites: indexed subjects + flattened channels, and A-format + no-channel
        val vdm5 = subscribed("vdm5-com")
        assertEquals(listOf("斗罗大陆", "星海余烬", "青空的约定", "异界食堂物语"), vdm5.fetchHome().items.map { it.title })
        val hit = vdm5.search("星海余烬").single()
        val vd = vdm5.fetchDetail(hit.detailUrl)
        assertEquals(listOf("线路A", "线路B"), vd.episodes.map { it.group }.distinct())
        val hc = subscribed("hc34567-com")
        val hd = hc.fetchDetail(hc.search("完美世界").single().detailUrl)
        // A no-channel site gives every episode a null group.
        assertEquals(listOf<String?>(null), hd.episodes.map { it.group }.distinct())
        assertEquals(3, hd.episodes.size)
    }

    @Test
    fun playChainResolvesEveryKindOfPlayPage() = runBlocking {
        fun play(key: String) = runBlocking { site.resolvePlayUrl("https://www.7sefun.top/vodplay/$key.html") }
        val sf = "www.7sefun.top"
        // (id + line) % 5 picks the kind: 0 plain, 1 escaped, 2 base64, 3 template + ConFig AES, 4 JS redirect
        listOf("109-1-1", "104-2-1", "101-1-2", "101-2-3", "102-2-1").forEach { key ->
            val info = play(key)
            assertEquals(key, media(sf, key), info.url)
            // Every kind reports the site's base URL as referer.
            assertEquals("https://www.7sefun.top/", info.referer)
        }
        // nested URL (enabled by the subscription) and matchVideo regex on selector sites
        val vdm5 = subscribed("vdm5-com")
        assertEquals(media("www.vdm5.com", "104-2-1"), vdm5.resolvePlayUrl("https://www.vdm5.com/play/104/2/1.html").url)
        val yh = subscribed("yinghua2-com")
        // Here the subscription's matchVideo regex picks an .mkv file.
        assertEquals(media("www.yinghua2.com", "103-1-2", "mkv"), yh.resolvePlayUrl("https://www.yinghua2.com/play/103/1/2.html").url)
        // the subscription's headers and cookies travel with the media
        val hc = subscribed("hc34567-com").resolvePlayUrl("https://www.hc34567.com/play/102/1/1.html")
        assertEquals("https://www.hc34567.com/", hc.headers["Referer"])
        assertTrue(hc.headers["Cookie"]!!.isNotBlank())
    }

    @Test
    fun playChainStopsOnALoop() = runBlocking {
        // Port 0 lets the system choose a free port, read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = "<script>window.location.href=\"/loop.html\";</script>".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}/"
            val loop = MacCmsSource(SourceConfig(id = "loop", displayName = "loop", baseUrl = base, searchTemplate = base))
            try {
                loop.resolvePlayUrl("${base}loop.html")
                fail("a loop must not resolve")
            } catch (e: SourceException.Parse) {
                assertTrue(e.message!!.contains("成环"))
            }
        } finally {
            // Stopped in finally so that a failed assertion does not leave the port bound.
            server.stop(0)
        }
    }
}
