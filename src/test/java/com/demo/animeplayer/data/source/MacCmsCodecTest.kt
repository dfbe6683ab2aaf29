/*
 * Exercises MacCmsCodec's pure helpers that turn MacCMS player data into a playable URL. They
 * decode the player URL by its mode, unescape JavaScript-style, cut a JSON object out of script
 * text, expand a player's iframe template and read a script redirect.
 */
package com.demo.animeplayer.data.source

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MacCmsCodecTest {
    @Test
    fun decodeModesAndUnescape() {
        val url = "https://a.example/中文.m3u8"
        val escaped = "https%3A%2F%2Fa.example%2F%E4%B8%AD%E6%96%87.m3u8"
        // Mode 1 is plain percent-escaping; mode 2 base64-decodes with the given decoder before
        // unescaping and returns the input unchanged when no decoder is given. An unknown mode
        // such as 7 returns the text as is.
        assertEquals(url, MacCmsCodec.decodePlayerUrl(escaped, 1))
        val b64 = Base64.getEncoder().encodeToString(escaped.toByteArray())
        assertEquals(url, MacCmsCodec.decodePlayerUrl(b64, 2) { Base64.getDecoder().decode(it) })
        assertEquals(b64, MacCmsCodec.decodePlayerUrl(b64, 2))
        assertEquals("x", MacCmsCodec.decodePlayerUrl("x", 7))
        // %u4E2D and %41 decode, while the malformed %zz and the lone trailing % stay literal.
        assertEquals("中A%zz%", MacCmsCodec.jsUnescape("%u4E2D%41%zz%"))
    }

    @Test
    fun jsonObjectTemplateAndRedirect() {
        val html = """var ConFig = {"url":"a}b", /* } */ "config":{"uid":"1"}}; x"""
        // Braces inside the string and the comment don't count, so the cut ends at the brace that
        // closes the outer object; an unclosed object gives null.
        assertEquals("""{"url":"a}b", /* } */ "config":{"uid":"1"}}""", MacCmsCodec.extractJsonObject(html, 0))
        assertNull(MacCmsCodec.extractJsonObject("{\"a\":{", 0))

        val js = """MacPlayer.Html = '<iframe src="/jx/?url='+MacPlayer.PlayUrl+'&id='+MacPlayer.Id+'"></iframe>';"""
        // The template's PlayUrl and Id references are replaced and the relative path is joined to
        // the origin.
        assertEquals("https://o.example/jx/?url=TOKEN&id=9", MacCmsCodec.expandPlayerTemplate(js, "TOKEN", "f", "9", "https://o.example"))
        assertEquals("https://o.example/p.php?url=a.m3u8", MacCmsCodec.expandPlayerTemplate("var u='/p.php?url='+MacPlayer.PlayUrl;", "a.m3u8", "f", "1", "https://o.example"))
        assertNull(MacCmsCodec.expandPlayerTemplate("nothing here", "a", "f", "1", "https://o.example"))

        assertEquals("/next.html", MacCmsCodec.jsRedirectTarget("""window.location.href = "/next.html";"""))
        assertEquals("https://b.example/", MacCmsCodec.jsRedirectTarget("window.location.replace('https://b.example/')"))
        // A target with neither a leading slash nor a scheme gives null.
        assertNull(MacCmsCodec.jsRedirectTarget("""window.location.href="next.html""""))
    }
}
