/*
 * Runs one keyword search across every source from SourceRegistry.all() at once and exposes the
 * results as per-source groups. Typed keywords are debounced and deduplicated before runSearch.
 * runSearch cancels the previous job, seeds a Pending group for each source, then launches one
 * child per source. Each child gets a Done or Failed status from searchOne and writes it in with
 * updateGroup. retry bumps a counter whose collector reruns the current keyword with forceRefresh.
 */
package com.demo.animeplayer.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.demo.animeplayer.core.UiState
import com.demo.animeplayer.data.repo.AnimeRepository
import com.demo.animeplayer.data.source.AnimeSource
import com.demo.animeplayer.data.source.SourceRegistry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

/** search the keyword across every enabled source */
class SearchViewModel : ViewModel() {

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query

    private val _state = MutableStateFlow<UiState<List<SourceSearchGroup>>>(
        UiState.Empty("输入番剧名开始搜索", "将同时搜索所有已启用的源")
    )
    val state: StateFlow<UiState<List<SourceSearchGroup>>> = _state

    /** true while any source is still searching */
    private val _searching = MutableStateFlow(false)
    val searching: StateFlow<Boolean> = _searching

    /** in-flight search; a newer keyword cancels the previous one */
    private var searchJob: Job? = null

    /**
     * Only changes of this value matter; drop(1) skips the initial 0 so no forced search runs at
     * startup.
     */
    private val retryTick = MutableStateFlow(0)

    init {
        // auto search 450ms after typing once the keyword is fresh
        viewModelScope.launch {
            // runSearch does not suspend and returns right after launching, so stopping an older
            // search relies on searchJob.cancel rather than collectLatest.
            _query.debounce(SEARCH_DEBOUNCE_MS)
                .distinctUntilChanged()
                .collectLatest { raw -> runSearch(raw, forceRefresh = false) }
        }
        viewModelScope.launch {
            retryTick.drop(1).collectLatest { runSearch(_query.value, forceRefresh = true) }
        }
    }

    fun onQueryChange(value: String) { _query.value = value }

    fun retry() {
        // Trimmed the same way as in runSearch, so a retry never replaces the prompt state with a
        // forced blank search.
        if (_query.value.trim().isEmpty()) return
        // A fresh number makes the StateFlow emit even when the query is unchanged, which the
        // distinctUntilChanged query path would drop.
        retryTick.value = retryTick.value + 1
    }

    private fun runSearch(raw: String, forceRefresh: Boolean) {
        val keyword = raw.trim()
        // Cancel before seeding, so children of the older keyword are cancelled before the new
        // Pending list replaces state.
        searchJob?.cancel()

        if (keyword.isEmpty()) {
            _searching.value = false
            _state.value = UiState.Empty("输入番剧名开始搜索", "将同时搜索所有已启用的源")
            return
        }

        // enabled sources sorted current default first; all fan out concurrently
        val enabled = SourceRegistry.all()
            .sortedByDescending { it.id == SourceRegistry.source.id }
        _searching.value = true

        // seed one pending group per source so the user sees all tracks at once
        val initial = enabled.map { pendingGroup(it) }
        _state.value = UiState.Content(initial)

        searchJob = viewModelScope.launch {
            // coroutineScope waits for every child launch, so the code after it runs only once
            // each source has reported.
            coroutineScope {
                enabled.forEach { source ->
                    launch {
                        val status = searchOne(source, keyword, forceRefresh)
                        // Children inherit viewModelScope's main dispatcher, so concurrent
                        // updateGroup read-modify-writes do not interleave.
                        updateGroup(source.id, status)
                    }
                }
            }
            _searching.value = false

            // every source finished with an empty result ⇒ show empty state
            val groups = (_state.value as? UiState.Content)?.data ?: emptyList()
            val finished = groups.filter { it.status !is SourceSearchGroup.Status.Pending }
            if (finished.size == groups.size) {
                // Example: Done(empty) plus Done(empty) gives true and the Empty state;
                // Done(empty) plus Failed gives false and the groups stay. With no sources, all()
                // on the empty list is true and the message reports 0 sources.
                val allEmpty = finished.all { (it.status as? SourceSearchGroup.Status.Done)?.items?.isEmpty() == true }
                if (allEmpty) {
                    val msg = "没有找到「$keyword」相关的番剧"
                    _state.value = UiState.Empty(msg, "已搜索全部 ${groups.size} 个源，换个关键字试试")
                }
            }
        }
    }

    /** search one source with per-call timeout; cancellation must propagate */
    private suspend fun searchOne(
        source: AnimeSource,
        keyword: String,
        forceRefresh: Boolean,
    ): SourceSearchGroup.Status {
        return try {
            // After the timeout this yields null, and the elvis returns Failed from searchOne
            // directly.
            val list = withTimeoutOrNull(PER_SOURCE_TIMEOUT_MS) {
                AnimeRepository.search(source, keyword, forceRefresh)
            } ?: return SourceSearchGroup.Status.Failed("响应超时")
            SourceSearchGroup.Status.Done(list)
        } catch (e: CancellationException) {
            // Caught before Throwable so a cancelled search is not reported as a Failed group.
            throw e // cooperative cancellation
        } catch (e: Throwable) {
            SourceSearchGroup.Status.Failed(e.message ?: "搜索失败")
        }
    }

    private fun updateGroup(sourceId: String, status: SourceSearchGroup.Status) {
        // If state is no longer Content, such as after a blank keyword, the late status is
        // dropped.
        val cur = (_state.value as? UiState.Content) ?: return
        val next = cur.data.map {
            if (it.sourceId == sourceId) it.copy(status = status) else it
        }
        _state.value = UiState.Content(next)
    }

    private fun pendingGroup(source: AnimeSource) =
        SourceSearchGroup(source.id, source.displayName, SourceSearchGroup.Status.Pending)

    companion object {
        const val SEARCH_DEBOUNCE_MS = 450L
        // Applies to each source separately; sources run concurrently, so the whole search takes
        // about as long as the slowest one.
        const val PER_SOURCE_TIMEOUT_MS = 15_000L
    }
}
