/*
 * Publishes the detail screen's state by following DetailSession.target. Each new target cancels
 * earlier work and loads its detail without forcing a refresh, and a null target restores the
 * empty placeholder. retry reloads the current target with forceRefresh, and load sets Loading
 * before publishing Content or a mapped error.
 */
package com.demo.animeplayer.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.demo.animeplayer.core.UiState
import com.demo.animeplayer.core.toUiStateError
import com.demo.animeplayer.data.model.AnimeDetail
import com.demo.animeplayer.data.repo.AnimeRepository
import com.demo.animeplayer.data.repo.DetailSession
import com.demo.animeplayer.data.source.SourceRegistry
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class DetailViewModel : ViewModel() {
    private val _state = MutableStateFlow<UiState<AnimeDetail>>(
        UiState.Empty("还没有选择番剧", "从首页或搜索结果里点开一部番剧吧")
    )
    val state: StateFlow<UiState<AnimeDetail>> = _state
    /**
     * Holds the reload started by retry so that a new target can cancel it.
     */
    private var retryJob: Job? = null

    init {
        viewModelScope.launch {
            // collectLatest cancels a load that is still running when the target changes, so a
            // slower older load never overwrites the newer one.
            DetailSession.target.collectLatest { brief ->
                retryJob?.cancel()
                if (brief == null) {
                    _state.value = UiState.Empty("还没有选择番剧", "从首页或搜索结果里点开一部番剧吧")
                } else {
                    load(brief.detailUrl, forceRefresh = false)
                }
            }
        }
    }

    fun retry() {
        // With no target selected, retry does nothing.
        val brief = DetailSession.target.value ?: return
        // This reload runs outside the collector; the collector cancels it when the target changes.
        retryJob = viewModelScope.launch { load(brief.detailUrl, forceRefresh = true) }
    }

    private suspend fun load(detailUrl: String, forceRefresh: Boolean) {
        _state.value = UiState.Loading
        // runCatching turns a failure from resolving the source or fetching the detail into an
        // error state instead of throwing.
        val result = runCatching {
            val source = SourceRegistry.resolve(DetailSession.target.value?.sourceId)
            AnimeRepository.getDetail(source, detailUrl, forceRefresh)
        }
            .fold(onSuccess = { UiState.Content(it) }, onFailure = { it.toUiStateError() })
        // A load cancelled meanwhile publishes nothing, even when its request failed late.
        currentCoroutineContext().ensureActive()
        _state.value = result
    }
}
