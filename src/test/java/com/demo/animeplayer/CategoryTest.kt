/*
 * Robolectric tests of the category tab. Filters are changed by tapping type tabs and chips on
 * screen. A CategoryViewModel created directly is then driven through load and loadMore to check
 * paging, cancellation and the empty result. Its state and canLoadMore are read as plain values
 * inside compose.await, which waits until each condition holds.
 */
package com.demo.animeplayer

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.demo.animeplayer.core.UiState
import com.demo.animeplayer.data.model.AnimeBrief
import com.demo.animeplayer.data.source.CategoryFilter
import com.demo.animeplayer.ui.category.CategoryViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class CategoryTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Yields -1 for any state other than Content, so a wait on a list size never passes while the
     * list is loading, empty or failed.
     */
    private fun CategoryViewModel.size() = (state.value as? UiState.Content)?.data?.size ?: -1

    @Test
    fun typeTabsAndChipsChangeTheListAndPagingStopsAtAShortPage() {
        startStub()
        // Version code 6 makes the update check find no newer version, as MineTest shows, so no
        // offer dialog covers the screen.
        System.setProperty("stub.update.versionCode", "6")
        launchAgreedApp()
        compose.awaitText("发现")
        compose.tab("分类")
        compose.awaitText("TV番剧")
        compose.awaitText("斗罗大陆")
        compose.onNodeWithText("剧场电影").performClick()
        compose.await("films only") { compose.has(hasText("夏日花火剧场版")) && !compose.has(hasText("斗罗大陆")) }
        // a keyword "search type" runs its keyword list and hides the metadata chips
        compose.onNodeWithText("国漫").performClick()
        compose.await("keyword list, no chips") { compose.has(hasText("斗罗大陆 第二季")) && !compose.has(hasText("地区")) }
        compose.onNodeWithText("TV番剧").performClick()
        compose.awaitText("地区")
        compose.onNodeWithText("日本").performClick()
        compose.await("area chip") { !compose.has(hasText("斗罗大陆")) && compose.has(hasText("星海余烬")) }

        val vm = CategoryViewModel()
        vm.load(CategoryFilter("1"))
        // Pages hold 20 titles: 20 after the first load and 40 after one loadMore. The third page
        // brings only 5, giving 45, and that short page turns canLoadMore off.
        compose.await("page 1") { vm.size() == 20 }
        assertTrue(vm.canLoadMore.value)
        vm.loadMore()
        compose.await("page 2") { vm.size() == 40 }
        vm.loadMore()
        compose.await("page 3") { vm.size() == 45 }
        assertFalse(vm.canLoadMore.value)

        // a new filter cancels a pending load-more, which then changes neither list nor paging
        vm.load(CategoryFilter("1"))
        compose.await("page 1 again") { vm.size() == 20 }
        vm.loadMore()
        // The load-more started on the line before is still pending when this filter loads, and it
        // must be cancelled by it.
        vm.load(CategoryFilter("1", tags = setOf("热血", "机战")))
        val seen = ArrayList<UiState<List<AnimeBrief>>>()
        // An Unconfined collector records every emitted state at once, including any brief one
        // that a late page could produce.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { vm.state.collect { seen += it } }
        compose.await("tags") { vm.size() == 5 }
        compose.pass(400)
        watch.cancel()
        // Any Content seen must hold the 5 tagged titles; a list of 25 would mean the cancelled
        // page was appended.
        assertTrue(seen.all { it !is UiState.Content || it.data.size == 5 })
        assertFalse(vm.canLoadMore.value)
        vm.load(CategoryFilter("1", area = "日本", lang = "国语"))
        compose.await("area and language") { vm.size() == 5 }
        vm.load(CategoryFilter("4", tags = setOf("恋爱")))
        compose.await("empty") { vm.state.value is UiState.Empty }
        assertEquals("该筛选组合下暂无作品", (vm.state.value as UiState.Empty).message)
    }

    @Test
    @Config(qualifiers = "w1200dp-h3000dp")
    fun onATallScreenPagesKeepLoadingWhileTheEndStaysInView() {
        startStub()
        System.setProperty("stub.update.versionCode", "6")
        launchAgreedApp()
        compose.awaitText("发现")
        compose.tab("分类")
        // page 3 of the 45 TV titles ends with this one
        compose.awaitText("放课后推理社 第五季")
    }
}
