/*
 * Finds a playable stream for the current episode of the shared play session, first on the
 * session's own source and then on other sources. resolveCurrent cancels any earlier run and
 * starts one coroutine job. That job runs trySameSource under a 15 s budget: it walks other lines
 * of the same episode through pickFailover, switches the session at each step and records every
 * index in triedIndexes. If that fails, tryCrossSource tries each candidate source under a 30 s
 * budget and replaces the session on the first hit. Progress and results go out through resolve,
 * and a cross-source hit also sets notice.
 */
package com.demo.animeplayer.ui.player

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.demo.animeplayer.core.TitleMatch
import com.demo.animeplayer.core.toUiStateError
import com.demo.animeplayer.data.model.AnimeDetail
import com.demo.animeplayer.data.model.PlayInfo
import com.demo.animeplayer.data.net.HttpKit
import com.demo.animeplayer.data.repo.AnimeRepository
import com.demo.animeplayer.data.repo.PlaySession
import com.demo.animeplayer.data.repo.PlaySession.Data
import com.demo.animeplayer.data.source.AnimeSource
import com.demo.animeplayer.data.source.SourceException
import com.demo.animeplayer.data.source.SourceRegistry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.firstOrNull

/**
 * 播放页状态机 + 自动选源故障切换。
 *
 * 对外暴露 [resolve] / [retryResolve] / [switchEpisode]：
 * 1. **同源线路 failover**：当前集地址解析失败或线路探测失败 → 在**同集的其他播放线路**间
 *    切换（优先同集名跨线路配对，其次按线路内集序对齐）；
 * 2. **跨源自动选源**：本源候选线路耗尽仍不可播 → 依次尝试 [SourceRegistry.failoverCandidates]，用集名/集序
 *    匹配当前集并探测可播后通过 [PlaySession.replaceWith] 接管会话；
 * 3. 切换过程以 `Failover` 状态提示，全部失败给 Failed，可重试。
 * 跨源命中时写入 [notice]（"已自动选择「X」播放（「Y」不可用）"）。
 */
class PlayerViewModel : ViewModel() {

    /** 当前播放会话。 */
    val session: StateFlow<PlaySession.Data?> = PlaySession.state

    /**
     * Starts at Idle; only the job launched by resolveCurrent and its early failure path write
     * here.
     */
    private val _resolve = MutableStateFlow<ResolveState>(ResolveState.Idle)
    val resolve: StateFlow<ResolveState> = _resolve

    /** 跨源自动选源结果提示（如"已自动选择「XX」播放（「XX」不可用）"），UI 消费后置 null。 */
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice

    /** 本轮已尝试过的 episodes 索引集，防止重试同一条坏线路。 */
    private val triedIndexes = LinkedHashSet<Int>()

    /**
     * A StateFlow never completes, so this waits until a session is first non-null, or until the
     * scope is cancelled.
     */
    init {
        // 等会话就绪后再做首次解析
        viewModelScope.launch {
            PlaySession.state.filterNotNull().firstOrNull()
            resolveCurrent(resetTried = true)
        }
    }

    /** 重试：清空已尝试集合后重新解析当前集。 */
    fun retryResolve() = resolveCurrent(resetTried = true)

    /** 清空已尝试集合后解析当前集。 */
    fun resolveCurrent() {
        resolveCurrent(resetTried = true)
    }

    /** 切到指定集并解析；切集失败则不做任何事。 */
    fun switchEpisode(index: Int) {
        // A null from switchTo ends the call: the current resolve state and job stay as they are.
        PlaySession.switchTo(index) ?: return
        resolveCurrent(resetTried = true)
    }

    /** UI 消费提示后清除，避免重复展示。 */
    fun consumeNotice() {
        _notice.value = null
    }

    /**
     * 解析当前集：先试本源的可用线路；全部失败再自动选源跨源接管。
     *
     * [resetTried]=true 时清空已尝试集合。
     */
    private fun resolveCurrent(resetTried: Boolean) {
        // This is a snapshot taken at call time. Later steps reread session.value because
        // trySameSource switches the session while it runs.
        val initial = session.value ?: run {
            _resolve.value = ResolveState.Failed("播放会话已失效，请返回详情页重新选择")
            return
        }
        if (resetTried) triedIndexes.clear()
        // Cancelling the previous job stops two loops from both switching the session and writing
        // _resolve; trySameSource rethrows the cancellation, so the old loop stops.
        resolveJob?.cancel()
        _resolve.value = ResolveState.Loading
        resolveJob = viewModelScope.launch {
            val sessionSource = SourceRegistry.resolve(initial.sourceId)
            // The timeout is caught here and turned into Failed, so cross-source selection still
            // runs after the 15 s budget runs out.
            val outcome = try {
                // 会话源超预算 → 跳过本源转入跨源
                withTimeout(SAME_SOURCE_BUDGET_MS) { trySameSource(sessionSource, initial) }
            } catch (e: TimeoutCancellationException) {
                Log.w("AnimePlayer", "会话源超预算(${SAME_SOURCE_BUDGET_MS}ms)，转入跨源: ${sessionSource.id}")
                Outcome.Failed(SourceException.Parse("「${sessionSource.displayName}」响应超时"))
            }
            when (outcome) {
                is Outcome.Ok -> {
                    _resolve.value = ResolveState.Ready(outcome.info)
                }
                is Outcome.Failed -> {
                    // Receives the call-time snapshot, but tryCrossSource reads the episode name
                    // and line position from the live session. That is the last same-source line
                    // tried.
                    val hit = tryCrossSource(initial, sessionSource)
                    if (hit != null) {
                        _notice.value = "已自动选择「${hit.source.displayName}」播放（「${sessionSource.displayName}」不可用）"
                        _resolve.value = ResolveState.Ready(hit.info)
                    } else {
                        // Shows only the last same-source error; cross-source failures are logged
                        // but never reach the UI.
                        _resolve.value = ResolveState.Failed(outcome.error.toUiStateError().message)
                    }
                }
            }
        }
    }

    /**
     * 本源故障切换：从 [PlaySession.Data.startIndex] 起，逐条 resolve playUrl + 探测，
     * 直到线路可播；不可播则跳同集其他线路（[pickFailover]），无可换线路时返 Failed（交跨源接管）。
     */
    private suspend fun trySameSource(src: AnimeSource, initial: PlaySession.Data): Outcome {
        // Each index is added to triedIndexes before it is tried, so pickFailover can never offer
        // it again within this run.
        var idx = initial.startIndex
        var lastError: Throwable = SourceException.Parse("播放地址解析失败")
        while (true) {
            triedIndexes.add(idx)
            // Reread on each pass because switchTo below updates the shared session.
            val d = session.value ?: return Outcome.Failed(IllegalStateException("播放会话已失效"))
            // An index outside the list ends the loop with the last error, or with the generic
            // parse error if nothing was tried yet.
            val ep = d.episodes.getOrNull(idx) ?: return Outcome.Failed(lastError)
            try {
                val info = src.resolvePlayUrl(ep.playUrl)
                // 用该播放所需的 referer/headers 实际探测地址是否可播
                if (HttpKit.probeMedia(info.url, info.referer, info.headers)) return Outcome.Ok(info)
                // 返回的地址已失效（探测不通）→ 按线路失败走 failover，而非直接返回可能不可播的 info
                lastError = SourceException.Network("线路探测失败（地址已失效）: ${info.url}")
                // A failed probe falls through to the failover step below, the same as an
                // exception does.
                Log.w("AnimePlayer", "线路探测失败(index=$idx, ${ep.group ?: "?"}): ${info.url}")
            } catch (ce: CancellationException) {
                // Rethrowing keeps cancellation moving: a replaced job stops here, and the
                // same-source timeout reaches the catch around withTimeout instead of being logged
                // as a line failure.
                throw ce
            } catch (t: Throwable) {
                lastError = t
                Log.w("AnimePlayer", "线路失败(index=$idx, ${ep.group ?: "?"}): ${ep.playUrl}", t)
            }
            // Null means every matching line has already been tried, so the job moves on to
            // cross-source.
            val next = pickFailover(d, idx, triedIndexes) ?: return Outcome.Failed(lastError)
            _resolve.value = ResolveState.Failover("「${ep.group ?: "当前线路"}」不可播，自动换「${d.episodes[next].group ?: "其他线路"}」…")
            // The return value of switchTo is ignored; idx alone drives the next pass.
            PlaySession.switchTo(next)
            idx = next
        }
    }

    /**
     * 跨源自动选源：用 [Data.title] 在候选源搜索，按标题选优详情，用集名与线路内集序
     * 匹配新源集并探测可播。任一源成功立即接管会话并返回；全失败返 null（交 Failed）。
     */
    private suspend fun tryCrossSource(initial: Data, badSrc: AnimeSource): CrossHit? {
        val keyword = initial.title.trim()
        // A blank title cannot be searched, so no candidate source is tried.
        if (keyword.isEmpty()) return null
        val candidates = SourceRegistry.failoverCandidates(badSrc.id)
        if (candidates.isEmpty()) return null
        val d = session.value ?: initial
        // Becomes empty when startIndex has no episode, leaving only the ordinal for matching.
        val targetName = d.episodes.getOrNull(d.startIndex)?.name.orEmpty()
        val ordinal = lineOrdinal(d, d.startIndex)

        // Candidates are tried in list order, and the first hit returns at once without trying the
        // rest.
        candidates.forEachIndexed { i, src ->
            _resolve.value = ResolveState.Failover("正在自动选择可用播放源：「${src.displayName}」（${i + 1}/${candidates.size}）…")
            // TimeoutCancellationException is a CancellationException, so it must be caught before
            // the general rethrow; other cancellations still stop the job.
            val hit = try {
                // 单源全流程超预算 → 跳过该源继续下一候选
                withTimeout(PER_SOURCE_BUDGET_MS) {
                    resolveOnSource(src, keyword, targetName, ordinal)
                }
            } catch (e: TimeoutCancellationException) {
                Log.w("AnimePlayer", "跨源超预算(${PER_SOURCE_BUDGET_MS}ms): ${src.id}")
                null
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Throwable) {
                Log.w("AnimePlayer", "自动选源失败(${src.id}): $keyword", e)
                null
            }
            if (hit != null) {
                // The session is replaced before the caller publishes Ready, so the UI sees the
                // new source's episodes with the stream.
                applyHit(hit, initial)
                return hit
            }
        }
        return null
    }

    /** 在单个候选源上完成 搜索 → 详情 → 匹配集 → 解析地址 → 探测；任一步不成立返 null。 */
    private suspend fun resolveOnSource(src: AnimeSource, keyword: String, targetName: String, ordinal: Int): CrossHit? {
        val results = AnimeRepository.search(src, keyword)
        if (results.isEmpty()) return null
        // Null when no search result fits the keyword well enough, which skips this source.
        val item = TitleMatch.bestBrief(keyword, results) ?: return null
        val detail = AnimeRepository.getDetail(src, item.detailUrl)
        // Null when neither the episode name nor the line position finds a match in the new
        // source's episodes.
        val matchIdx = TitleMatch.matchEpisodeIndex(targetName, ordinal, detail.episodes) ?: return null
        val info = src.resolvePlayUrl(detail.episodes[matchIdx].playUrl)
        if (!HttpKit.probeMedia(info.url, info.referer, info.headers)) {
            Log.w("AnimePlayer", "候选源探测失败(${src.id}): ${info.url}")
            return null
        }
        return CrossHit(src, detail, matchIdx, info)
    }

    /** 跨源命中：详情 + 匹配集索引 + 已探测可播的 [info]。 */
    private data class CrossHit(
        val source: AnimeSource,
        val detail: AnimeDetail,
        val index: Int,
        val info: PlayInfo,
    )

    /** 接管 session 为新源 Data（剧名为空时沿用原剧名，封面缺失时沿用原封面）。 */
    private fun applyHit(hit: CrossHit, prev: Data) {
        /**
         * detailUrl, sourceId and episodes always come from the new source; only a blank title or
         * a null cover fall back to prev.
         */
        PlaySession.replaceWith(
            Data(
                title = hit.detail.brief.title.ifBlank { prev.title },
                coverUrl = hit.detail.brief.coverUrl ?: prev.coverUrl,
                detailUrl = hit.detail.brief.detailUrl,
                sourceId = hit.source.id,
                episodes = hit.detail.episodes,
                startIndex = hit.index,
            ),
        )
    }

    /** [index] 在其所属线路内的位置序号（0-based）；集或线路信息缺失时返回 [index]。 */
    private fun lineOrdinal(d: Data, index: Int): Int {
        val ep = d.episodes.getOrNull(index) ?: return index
        val grp = ep.group ?: return index
        // Counts earlier entries of the same line. For groups [A,A,B,B,B] and index 4, take(4)
        // holds two B entries, so the result is 2.
        return d.episodes.take(index).count { it.group == grp }
    }

    /**
     * 选下一个可尝试线路索引：优先其他线路中的同名集；再按线路内集序对齐到其他线路；
     * 均未命中（或已尝试过）返 null。
     */
    private fun pickFailover(d: Data, failedIndex: Int, tried: Set<Int>): Int? {
        // Stage one returns the first untried entry on another line whose trimmed name equals the
        // failed one.
        val failed = d.episodes.getOrNull(failedIndex) ?: return null
        // 1. 同名集优先（语义最贴近）
        d.episodes.indices.firstOrNull { it !in tried && it != failedIndex && d.episodes[it].group != failed.group && d.episodes[it].name.trim() == failed.name.trim() }
            ?.let { return it }
        // 2. 按集序跨线路直对：本线路内第 n 集 → 其他线路同序号集
        val n = d.episodes.indices.count { d.episodes[it].group == failed.group && it < failedIndex }
        // Lines are visited in order of first appearance; entries with a null group are never
        // chosen here.
        d.episodes.mapNotNull { it.group }.distinct().forEach { grp ->
            if (grp == failed.group) return@forEach
            // If this line's nth entry was already tried, or the line is too short, the search
            // moves on to the next line.
            d.episodes.indices.filter { d.episodes[it].group == grp }.getOrNull(n)?.let { if (it !in tried) return it }
        }
        return null
    }

    /**
     * Replaced only in resolveCurrent; the cancel there needs the latest job held here.
     */
    private var resolveJob: Job? = null

    /**
     * Lets trySameSource report a failure as a value, so the caller can hand the error on to
     * cross-source selection.
     */
    private sealed interface Outcome {
        data class Ok(val info: PlayInfo) : Outcome
        data class Failed(val error: Throwable) : Outcome
    }

    /**
     * With three candidates, the worst case before Failed is about 15 s plus three times 30 s, so
     * about 105 s.
     */
    private companion object {
        /** 诊断当前会话源的预算：超预算 → 转跨源。 */
        val SAME_SOURCE_BUDGET_MS = 15_000L
        /** 单候选源全流程预算（search+detail+resolve+probe），超则跳过该候选。 */
        val PER_SOURCE_BUDGET_MS = 30_000L
    }
}
