/*
 * Robolectric test of the detail screen. It opens a title from the home grid and checks the
 * header, intro, episode lines and the expand toggle. It then opens titles straight through
 * DetailSession.open without any card. A GatedStub whose replies can be held back shows that a
 * retry still pending when another title opens never overwrites that title.
 */
package com.demo.animeplayer

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.demo.animeplayer.data.model.AnimeBrief
import com.demo.animeplayer.data.repo.DetailSession
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.GatedStub

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class DetailTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun detailShowsHeaderIntroAndEpisodesByLineAndADeadLinkShowsError() {
        startStub()
        System.setProperty("stub.update.versionCode", "6")
        launchAgreedApp()
        compose.awaitText("换一批")
        // The title appears more than once on home, so onLast picks the last matching node.
        compose.onAllNodesWithText("星海余烬").onLast().performClick()
        compose.awaitText("简介")
        assertTrue(compose.has(hasText("热度 更新至03集")))
        assertTrue(compose.has(hasText("星际战争结束百年之后", substring = true)))
        compose.awaitText("2 条线路 · 共 6 集")
        assertTrue(compose.has(hasText("线路一")) && compose.has(hasText("线路二")))
        // Each of the two lines lists its own 第01集, so that text appears exactly twice.
        assertTrue(compose.onAllNodesWithText("第01集").fetchSemanticsNodes().size == 2)
        compose.onNodeWithText("展开").performClick()
        compose.awaitText("收起")

        DetailSession.open(AnimeBrief("坏链接", "https://www.7sefun.top/voddetail/999.html", null))
        compose.awaitText("重试")
        assertTrue(compose.has(hasText("HTTP 404", substring = true)))

        // with a cover to show while loading, a dead link still ends in the error and its retry
        val slow = GatedStub()
        // The port sends the request to the gated stub, and the cover URL gives the loading view a
        // cover to show first.
        DetailSession.open(AnimeBrief("慢链接", "https://www.7sefun.top:${slow.port}/voddetail/999.html", "https://www.7sefun.top/cover/101.png"))
        compose.await("error for the slow link") { compose.has(hasText(":${slow.port}/", substring = true)) }
        // a retry still waiting when another title opens never replaces that title
        slow.open = false
        compose.onNodeWithText("重试").performClick()
        DetailSession.open(AnimeBrief("完美世界", "https://www.7sefun.top/voddetail/102.html", null))
        compose.awaitText("石村少年", substring = true)
        slow.open = true
        // The two answers are the first failing load and the held retry, which arrives only after
        // 完美世界 has opened.
        compose.await("retry answered") { slow.answered == 2 }
        compose.pass(400)
        assertFalse(compose.has(hasText("重试")))
        assertTrue(compose.has(hasText("石村少年", substring = true)))
    }
}
