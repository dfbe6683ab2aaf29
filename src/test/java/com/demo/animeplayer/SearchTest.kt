/*
 * Drives one search across every configured source through the UI and checks that results come
 * back grouped under each source's name, with a count or a failure text per group. The source list
 * is written to AppPrefs before launch: the subscription's sources plus one entry whose host
 * cannot be reached, so both hit groups and a failed group appear. The test then switches to the
 * search tab, types a keyword and, once every source has answered, clears the field to get back to
 * the empty prompt.
 */
package com.demo.animeplayer

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.demo.animeplayer.data.repo.AppPrefs
import com.demo.animeplayer.data.source.AnimekoSubscription
import com.demo.animeplayer.data.source.SourceConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class SearchTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun searchesEverySourceAndGroupsResultsPerSource() {
        startStub()
        // Set before the app launches, with the same value that every app-launching test here
        // uses.
        System.setProperty("stub.update.versionCode", "6")
        // the subscription's sources plus one whose site can't be reached
        AppPrefs.init(ApplicationProvider.getApplicationContext())
        val dead = SourceConfig(
            id = "deadsite", displayName = "失效站", baseUrl = "https://dead.invalid/",
            searchTemplate = "https://dead.invalid/search?wd=@keyword",
        )
        AppPrefs.saveSourcesJson(SourceConfig.listToJson(runBlocking { AnimekoSubscription.fetch() } + dead))
        launchAgreedApp()
        compose.awaitText("发现")
        compose.tab("搜索")
        compose.awaitText("输入番剧名开始搜索")

        compose.onNode(hasSetTextAction()).performTextInput("星海余烬")
        compose.awaitText("正在搜索…")
        // The searching label goes only when no source is still running, so its absence marks the
        // end of every request, the failing one included.
        compose.await("all sources done") { !compose.has(hasText("正在搜索…")) }
        listOf("7sefun", "VDM5动漫", "HC动漫", "樱花动漫2", "失效站").forEach {
            assertTrue(it, compose.has(hasText(it)))
        }
        // 5 matches the count MacCmsSourceTest expects from 7sefun for this keyword, and 1 matches
        // the single hit it expects from VDM5.
        assertTrue(compose.has(hasText("5 条")))
        assertTrue(compose.has(hasText("1 条")))
        assertTrue(compose.has(hasText("0 条")))
        assertTrue(compose.has(hasText("失败：", substring = true)))
        assertTrue(compose.has(hasText("星海余烬")))

        compose.onNodeWithContentDescription("清空").performClick()
        compose.awaitText("输入番剧名开始搜索")
    }
}
