package com.demo.animeplayer.ui.category

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.demo.animeplayer.core.UiState
import com.demo.animeplayer.core.toUiStateError
import com.demo.animeplayer.data.model.AnimeBrief
import com.demo.animeplayer.data.repo.AnimeRepository
import com.demo.animeplayer.data.source.CategoryFilter
import com.demo.animeplayer.data.source.MacCmsSource
import com.demo.animeplayer.data.source.SourceRegistry
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * 通用分类页 ViewModel。
 *
 * 两种加载模式（由 source.categoryTypes 是否为空切换）：
 *  - 动态主页源（有 categoryTypes）：走 fetchCategory(filter) + 分页追加，可“加载更多”。
 *  - 固定首页源（无 categoryTypes）：走 getHome 整页，不分页不分类。
 *
 * SourceRegistry / AnimeRepository 均为 object。源切换时清空缓存并按当前筛选重新加载。
 *
 * 分页策略：
 *  - 用 accumulated 列表累积各页结果，加载更多时把新页与已有列表按 detailUrl 去重后追加，再回灌 Content。
 *  - 最后一页判定：接口返回条数 < PAGE_SIZE 视为没有更多（兼顾不暴露 totalPages 的源）。
 *  - 搜索类筛选（typeId 以 "__search:" 开头）不分页。
 *  - 结果为空时回到 Empty 分支（与 Content 互斥，不复用 Content 承载空态）。
 */
class CategoryViewModel : ViewModel() {

    private val _state = MutableStateFlow<UiState<List<AnimeBrief>>>(UiState.Loading)
    val state: StateFlow<UiState<List<AnimeBrief>>> = _state

    /** 是否还能加载更多：动态源、非搜索且上一页满 PAGE_SIZE 才为 true */
    private val _canLoadMore = MutableStateFlow(false)
    val canLoadMore: StateFlow<Boolean> = _canLoadMore

    /** 当前完整筛选（含页码） */
    private var currentFilter: CategoryFilter? = null
    /** 已累积的全部条目（去重基准）；Content 的真实数据源 */
    private val accumulated = mutableListOf<AnimeBrief>()
    /** 下一页页码（初始为 1） */
    private var nextPage = 1
    /** 首次/筛选变更加载 Job；与 moreJob 互斥 */
    private var loadJob: Job? = null
    /** “加载更多”Job；进行中时不重复触发，重新 load 时取消 */
    private var moreJob: Job? = null

    companion object {
        /** 判定“最后一页”用的页大小：返回条数 < 此值视为没有更多。 */
        const val PAGE_SIZE = 20
    }

    init {
        // 源切换：清空缓存，重新按当前 filter 加载（drop 初始发射避免首次重复）。
        viewModelScope.launch {
            SourceRegistry.current.drop(1).distinctUntilChangedBy { it.id }.collect {
                AnimeRepository.onSourceChanged()
                // Before the first load there is no filter, so a source switch only clears the
                // cache.
                currentFilter?.let { load(it) }
            }
        }
    }

    /** 按给定筛选重新加载（筛选切换用），替换已累积的列表。 */
    fun load(filter: CategoryFilter) {
        currentFilter = filter
        // Both jobs are cancelled so a slower earlier request cannot overwrite the state or append
        // to the list for the new filter.
        loadJob?.cancel()
        moreJob?.cancel()
        _state.value = UiState.Loading
        loadJob = viewModelScope.launch {
            try {
                val source = SourceRegistry.source
                val items = if (source.categoryTypes.isEmpty()) {
                    // 固定首页源：走 getHome 整页，不分页
                    AnimeRepository.getHome(source).items
                } else {
                    source.fetchCategory(filter)
                }
                accumulated.clear()
                accumulated.addAll(items)
                // Example: loading page 1 makes the first loadMore request page 2. For getHome
                // sources this value goes unused, because loadMore returns early.
                nextPage = filter.page + 1
                // 硬规则：非搜索且结果填满整页（≥ PAGE_SIZE）才可能还有下一页；不依赖源是否回传页数
                _canLoadMore.value = !filter.typeId.startsWith(MacCmsSource.SEARCH_TYPE_PREFIX) &&
                        source.categoryTypes.isNotEmpty() &&
                        items.size >= PAGE_SIZE
                _state.value = if (accumulated.isEmpty()) {
                    UiState.Empty(
                        "该筛选组合下暂无作品",
                        "换个标签或地区试试"
                    )
                } else {
                    // Emits a copy, so later addAll calls on accumulated never change a list
                    // already published.
                    UiState.Content(accumulated.toList())
                }
            } catch (e: Throwable) {
                // A failed full load replaces any shown list with the error state, unless a newer
                // load cancelled it.
                ensureActive()
                _state.value = e.toUiStateError()
            }
        }
    }

    /**
     * 加载更多：拉下一页追加到 accumulated，重新回灌 Content。
     * 仅当 canLoadMore 为 true 且无正在进行的加载/追加 Job 时生效，防重复点击。
     */
    fun loadMore() {
        val filter = currentFilter ?: return
        if (SourceRegistry.source.categoryTypes.isEmpty()) return
        if (!_canLoadMore.value) return
        // 首页加载中不追加，避免用旧 filter 拼到新 filter 后面
        if (loadJob?.isActive == true) return
        // 上一轮追加还没完成，不重复触发（防连点竞态）
        if (moreJob?.isActive == true) return
        if (_state.value is UiState.Loading) return
        moreJob = viewModelScope.launch {
            try {
                val target = filter.copy(page = nextPage)
                val source = SourceRegistry.source
                val items = source.fetchCategory(target)
                // 按 detailUrl 去重：只去除与已有条目重复的，不处理同一页内的重复
                val seen = accumulated.map { it.detailUrl }.toSet()
                val fresh = items.filter { it.detailUrl !in seen }
                accumulated.addAll(fresh)
                // Advances only after a successful fetch.
                nextPage++
                // 硬规则：只有结果填满整页（≥ PAGE_SIZE）才可能还有下一页
                _canLoadMore.value = items.size >= PAGE_SIZE
                _state.value = UiState.Content(accumulated.toList())
            } catch (e: Throwable) {
                // A load() that cancelled this job owns the state now, even if the request failed late.
                ensureActive()
                // 追加失败不清空已加载内容，状态回到 Content 保持列表；按钮也恢复可点，不影响重试
                _state.value = UiState.Content(accumulated.toList())
                // Re-enabled on failure so the user can retry; nextPage was not advanced, so the
                // retry requests the same page again.
                _canLoadMore.value = true
            }
        }
    }

    fun retry() {
        // Does nothing until load has been called at least once.
        currentFilter?.let { load(it) }
    }
}
