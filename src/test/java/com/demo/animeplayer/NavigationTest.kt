/*
 * Robolectric test of moving through the bottom tabs, opening a detail from a home card, and the
 * back key's three outcomes. Back on another tab returns home, back on a detail pops it, and home
 * needs two presses to exit. The back helper sends presses through the activity's
 * OnBackPressedDispatcher, as the hardware key would.
 */
package com.demo.animeplayer

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Tabs, opening a detail and the back key. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class NavigationTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun back(scenario: ActivityScenario<MainActivity>) {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Idling the main looper runs the posted back handling and the toast before the next
        // assertion reads them.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tabsDetailAndBackKey() {
        startStub()
        System.setProperty("stub.update.versionCode", "6")
        val scenario = launchAgreedApp()
        compose.awaitText("发现")

        compose.tab("分类")
        compose.awaitText("TV番剧")
        compose.tab("搜索")
        compose.awaitText("输入番剧名开始搜索")
        compose.tab("我的")
        compose.awaitText("刷新订阅源")
        // back on another tab goes home
        back(scenario)
        compose.awaitText("发现")

        // a card opens its detail; back pops it
        compose.pass(600)  // taps during the tab transition are not taken
        compose.onAllNodesWithText("斗罗大陆").onLast().performClick()
        compose.awaitText("简介")
        back(scenario)
        // Popped means the home text is back and the detail's 简介 is gone.
        compose.await("detail popped") { compose.has(hasText("换一批")) && !compose.has(hasText("简介")) }

        // on home the first back prompts, a second within 2 s finishes the activity
        back(scenario)
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        scenario.onActivity { assertFalse(it.isFinishing) }
        var finishing = false
        // The second press runs right after the first, well inside 2 s, and isFinishing is read
        // within the same callback.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); finishing = it.isFinishing }
        assertTrue(finishing)
    }
}
