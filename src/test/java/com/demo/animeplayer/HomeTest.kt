/*
 * Robolectric test of the home screen's loading paths. With nothing answering at start, home shows
 * an error naming the site; after startStub, a retry loads the banner and grid. The test then
 * clears the repository cache to check that 换一批 refills it. Finally it reads the carousel's
 * semantics to check that the auto-advance settles on a page.
 */
package com.demo.animeplayer

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import com.demo.animeplayer.data.repo.AnimeRepository
import kotlin.math.abs
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun unreachableSiteShowsErrorAndRetryLoadsBannerAndGrid() {
        System.setProperty("stub.update.versionCode", "6")
        // the site is down at start: the home shows the error with a retry
        launchAgreedApp()
        compose.awaitText("重试")
        assertTrue(compose.has(hasText("www.7sefun.top", substring = true)))

        startStub()
        compose.onNodeWithText("重试").performClick()
        compose.awaitText("换一批")
        assertTrue(compose.has(hasText("当前番源：7sefun")))
        // banner (first page) and grid both show the stand-in's first title
        // the grid's first row (the banner moves on by itself)
        compose.awaitText("斗罗大陆")
        assertTrue(compose.has(hasText("完美世界")))
        assertTrue(compose.has(hasText("更新至03集")))

        AnimeRepository.clear()
        compose.onNodeWithText("换一批").performClick()
        // Exactly one cache entry shows the refresh stored its page again after the clear.
        compose.await("refreshed into the cache") { AnimeRepository.cacheCount.value == 1 }
        assertTrue(compose.has(hasText("斗罗大陆")))

        // the carousel moves on by itself and comes to rest on a whole banner, not between two
        val carousel = SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)
        // onNode needs exactly one node with a horizontal scroll range; the unmerged tree keeps
        // the pages as readable children.
        fun pager() = compose.onNode(carousel, useUnmergedTree = true).fetchSemanticsNode()
        compose.await("auto-advance") { pager().config[SemanticsProperties.HorizontalScrollAxisRange].value() > 0f }
        compose.pass(1000)
        val edge = pager().boundsInRoot.left + with(compose.density) { 2.dp.toPx() }
        // Resting means some child's left edge lies within 1 px of the pager's left plus 2 dp; a
        // carousel stopped between pages has none there.
        assertTrue(pager().children.any { abs(it.boundsInRoot.left - edge) < 1f })
    }
}
