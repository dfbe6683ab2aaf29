package com.demo.animeplayer.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.demo.animeplayer.core.AppPreloader
import com.demo.animeplayer.core.UiState
import com.demo.animeplayer.core.toUiStateError
import com.demo.animeplayer.data.model.HomeData
import com.demo.animeplayer.data.repo.AnimeRepository
import com.demo.animeplayer.data.source.SourceRegistry
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/** 首页状态：Loading / Content / Empty / Error。秒开由 AppPreloader 的预热数据提供。 */
class HomeViewModel : ViewModel() {

    private val _state = MutableStateFlow<UiState<HomeData>>(UiState.Loading)
    val state: StateFlow<UiState<HomeData>> = _state
    /** The running fetch; a new one cancels it, so an older source's result never lands last. */
    private var refreshJob: Job? = null

    /**
     * refresh(false) runs only when warm data is missing or empty; once content is set, the let
     * returns Unit, so the elvis branch is skipped.
     */
    init {
        // 秒开：预热数据已在内存中时直接渲染。
        AppPreloader.warmHome.value?.takeIf { it.items.isNotEmpty() }?.let {
            _state.value = UiState.Content(it)
            // 仍在后台静默刷新一次，保证数据新鲜但不打断界面。
            refreshJob = viewModelScope.launch { silentRefresh() }
        } ?: refresh(false)

        // 监听源切换：切源后清缓存并重拉。drop(1) 跳过初始值，按 id 去重。
        viewModelScope.launch {
            SourceRegistry.current
                .drop(1)
                .distinctUntilChangedBy { it.id }
                .collect {
                    AnimeRepository.onSourceChanged()
                    // With content already shown, this takes the silent path, so items from the
                    // old source stay visible until the new source returns a non-empty result.
                    refresh(force = true)
                }
        }
    }

    /** 静默拉取（不显示 Loading），用于秒开后刷新。 */
    private suspend fun silentRefresh() {
        try {
            val data = AnimeRepository.getHome(SourceRegistry.source, true)
            // An empty or failed result keeps the current content instead of showing Empty or
            // Error.
            if (data.items.isNotEmpty()) _state.value = UiState.Content(data)
        } catch (_: Throwable) { /* 静默失败不影响已显示的界面 */ }
    }

    fun refresh(force: Boolean = true) {
        refreshJob?.cancel()
        // 已有内容时用静默刷新，不把界面刷回转圈。
        if (_state.value is UiState.Content) {
            // The force argument is ignored here, because silentRefresh always passes true.
            refreshJob = viewModelScope.launch { silentRefresh() }
            return
        }
        refreshJob = viewModelScope.launch {
            _state.value = UiState.Loading
            try {
                val data = AnimeRepository.getHome(SourceRegistry.source, force)
                _state.value = if (data.items.isEmpty()) {
                    UiState.Empty("暂时没有推荐内容", "下拉刷新试试")
                } else UiState.Content(data)
            } catch (t: Throwable) {
                ensureActive()  // a newer refresh that cancelled this one owns the state
                _state.value = t.toUiStateError()
            }
        }
    }
}
