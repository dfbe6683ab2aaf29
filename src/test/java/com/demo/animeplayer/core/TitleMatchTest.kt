/*
 * Pins TitleMatch's text folding, title scoring and choice of the best catalog entry, and the
 * order of rules by which an episode name is mapped to an index in an episode list.
 */
package com.demo.animeplayer.core

import com.demo.animeplayer.data.model.AnimeBrief
import com.demo.animeplayer.data.model.Episode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TitleMatchTest {
    /**
     * Only the title matters here; the URL is built from it so entries stay distinct.
     */
    private fun brief(t: String) = AnimeBrief(t, "https://x/$t", null)

    @Test
    fun normalizationAndScoring() {
        // Full-width letters, digits and space fold to plain lowercase ASCII and the trailing 【…】
        // tag is removed, while a title that is nothing but a bracket keeps its text.
        assertEquals("abc1", TitleMatch.normalize("ＡＢＣ　１【中文字幕】"))
        assertEquals("abc", TitleMatch.normalize("【ABC】"))
        assertEquals("12", TitleMatch.normalizeEpisode("第１２話"))
        assertEquals(1f, TitleMatch.score("星海余烬", "星海余烬（TV）"))
        assertTrue(TitleMatch.score("星海余烬", "星海余烬 第二季") > TitleMatch.score("星海余烬", "星海"))
        assertEquals(0f, TitleMatch.score("", "x"))
    }

    @Test
    fun bestBriefAndEpisodeAlignment() {
        val list = listOf(brief("星海余烬 第二季"), brief("星海余烬"), brief("别的番"))
        // The exact title wins even though the sequel is listed first.
        assertEquals("星海余烬", TitleMatch.bestBrief("星海余烬", list)?.title)
        assertNull(TitleMatch.bestBrief("完全不同", list))

        val eps = listOf(Episode("第1集", "u1"), Episode("第2集", "u2"), Episode("SP", "u3"))
        assertEquals(1, TitleMatch.matchEpisodeIndex("第02集", 0, eps))   // by name first
        assertEquals(2, TitleMatch.matchEpisodeIndex("OVA", 2, eps))      // then by ordinal
        // Neither name nor ordinal fits (index 9 is past three episodes), so the last number, 2,
        // picks 第2集 at index 1.
        assertEquals(1, TitleMatch.matchEpisodeIndex("EP 2 end", 9, eps)) // then by the last number
        // 9 fails every rule, so there is no index.
        assertNull(TitleMatch.matchEpisodeIndex("第9集", 9, eps))
    }
}
