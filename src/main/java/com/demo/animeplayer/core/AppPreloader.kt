/*
 * Performs one-time startup work. start sets up prefs, sources, motion config and saved sessions
 * on the calling thread, then launches an IO coroutine that fetches home data under a timeout.
 * state moves from Loading to Done whether or not the fetch succeeds, so observers must check
 * warmHome for null. After Done, up to eight distinct cover URLs are fetched through Coil at the
 * same time, each under its own timeout.
 */
package com.demo.animeplayer.core

import android.content.Context
import com.demo.animeplayer.data.repo.AnimeRepository
import com.demo.animeplayer.data.repo.AppPrefs
import com.demo.animeplayer.data.repo.DetailSession
import com.demo.animeplayer.data.repo.PlaySession
import com.demo.animeplayer.data.source.SourceRegistry
import com.demo.animeplayer.ui.components.Motion
import com.demo.animeplayer.data.model.HomeData
import coil.Coil
import coil.request.ImageRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 启动预加载器。调用 [start] 后先同步初始化设置、数据源与会话，
 * 再在后台协程里加载首页 [HomeData]，并把前 8 个封面 URL 交给 Coil 预热。
 *
 * 每一步都用 withTimeoutOrNull 兜底，失败或超时不会阻断其余步骤。
 * [state] 暴露预加载进度；[warmHome] 保存已加载的首页数据。
 */
object AppPreloader {
    /**
     * When this expires, the fetch yields null and takes the same path as a failed fetch.
     */
    private const val PRELOAD_TIMEOUT_MS = 4_500L
    private const val COVER_WARMUP_COUNT = 8
    private const val COVER_TIMEOUT_MS = 2_500L

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and this scope is never
     * cancelled here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _state = MutableStateFlow<PreloadState>(PreloadState.Idle)
    /** 预加载进度。 */
    val state: StateFlow<PreloadState> = _state

    private val _warmHome = MutableStateFlow<HomeData?>(null)
    /** 预加载得到的首页数据；未加载成功时为 null。 */
    val warmHome: StateFlow<HomeData?> = _warmHome

    private var started = false
    /** 预加载开始时刻（毫秒）。 */
    var startedAt: Long = 0L
        private set

    /**
     * 幂等：已启动过就不再重复触发。
     */
    fun start(context: Context) {
        if (started) return
        // The flag is set before any work, so a repeated start returns at once.
        started = true
        startedAt = System.currentTimeMillis()
        // The coroutine and the Coil requests capture only the application context, so they hold
        // no activity.
        val app = context.applicationContext

        // 同步初始化设置、数据源与动效配置。
        AppPrefs.init(app)
        SourceRegistry.init(app)
        Motion.init(app)
        // 恢复详情 / 播放会话。
        DetailSession.restoreIfNeeded()
        PlaySession.restoreIfNeeded()

        scope.launch {
            _state.value = PreloadState.Loading
            val home = withTimeoutOrNull(PRELOAD_TIMEOUT_MS) {
                runCatching { AnimeRepository.getHome(SourceRegistry.source, false) }.getOrNull()
            }
            if (home == null) {
                _state.value = PreloadState.Done
                return@launch
            }
            _warmHome.value = home
            // Done is published before cover warmup, so observers never wait on images.
            _state.value = PreloadState.Done

            // 封面预热：并发发起少量请求。
            val coverUrls = buildList {
                // Banner covers come first and nulls are skipped. With 3 banner and 10 item URLs,
                // all distinct, the eight targets are the 3 banners plus the first 5 items.
                home.banner.forEach { it.coverUrl?.let(::add) }
                home.items.forEach { it.coverUrl?.let(::add) }
            }
            warmUpCovers(app, coverUrls)
        }
    }

    private suspend fun warmUpCovers(context: Context, urls: List<String>) {
        // distinct runs before take, so duplicate URLs don't use up slots.
        val targets = urls.distinct().take(COVER_WARMUP_COUNT)
        if (targets.isEmpty()) return
        coroutineScope {
            targets.map { url ->
                async {
                    withTimeoutOrNull(COVER_TIMEOUT_MS) {
                        // runCatching keeps a failed request from cancelling its siblings inside
                        // coroutineScope.
                        runCatching {
                            val request = ImageRequest.Builder(context)
                                .data(url)
                                .memoryCacheKey(url)
                                .build()
                            Coil.imageLoader(context).execute(request)
                        }
                    }
                }
            }.awaitAll()
        }
    }
}
