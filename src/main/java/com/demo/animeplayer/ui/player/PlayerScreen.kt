package com.demo.animeplayer.ui.player

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.view.SurfaceView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.demo.animeplayer.data.model.Episode
import com.demo.animeplayer.data.repo.AppPrefs
import com.demo.animeplayer.data.repo.PlaySession
import com.demo.animeplayer.ui.components.ConnectedTabs
import com.demo.animeplayer.ui.components.MorphingLoader
import com.demo.animeplayer.ui.components.Motion
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Whether the player is buffering; PauseIcon pulses while it is true. */
internal val LocalPlayerBuffering = compositionLocalOf { false }

/**
 * 播放页：视频区（手势、控制条、状态提示）+ 非全屏时下方的剧集信息；选集底部弹层与跨源提示。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerScreen(
    onBack: () -> Unit,
    viewModel: PlayerViewModel = viewModel(),
) {
    val context = LocalContext.current
    val activity = context as? Activity
    val view = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    val session = viewModel.session.collectAsState()
    val resolve by viewModel.resolve.collectAsState()
    val notice by viewModel.notice.collectAsState()

    val player = remember { ExoPlayer.Builder(context).build() }
    val isPlaying = remember { mutableStateOf(false) }
    val isBuffering = remember { mutableStateOf(false) }
    val isEnded = remember { mutableStateOf(false) }
    val positionMs = remember { mutableStateOf(0L) }
    val durationMs = remember { mutableStateOf(0L) }
    val playbackError = remember { mutableStateOf<String?>(null) }
    // playUrl of the episode loaded into the player; empty until the first one is ready.
    val playingEpisodeUrl = remember { mutableStateOf("") }
    val controlsVisible = remember { mutableStateOf(true) }
    val autoHideJob = remember { mutableStateOf<Job?>(null) }
    val gestureHint = remember { mutableStateOf<String?>(null) }
    val scrubbing = remember { mutableStateOf(false) }
    val scrubValue = remember { mutableStateOf(0f) }
    val speed = remember { mutableStateOf(AppPrefs.loadPlaybackSpeed()) }
    val speedMenu = remember { mutableStateOf(false) }
    val fullscreen = remember { FullscreenStateInit() }
    val showEpisodeSheet = remember { ShowEpisodeSheetStateInit() }
    // The last notice text, kept while the notice slides out.
    val noticeText = remember { mutableStateOf("") }
    val videoReveal = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()

    DisposableEffect(player) { PlayerReleaseOnDispose(player) }
    DisposableEffect(player) {
        val listener = PlayerStateListener(isPlaying, player, viewModel, isBuffering, isEnded, durationMs, playbackError, session)
        player.addListener(listener)
        ListenerRemoveOnDispose(player, listener)
    }
    DisposableEffect(lifecycleOwner, player) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE) player.pause() }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverRemover(lifecycleOwner, observer)
    }
    DisposableEffect(Unit) { SaveProgressOnDispose(playingEpisodeUrl, positionMs, durationMs) }

    // Position ticking while playing; one more read when playing stops, so a pause or the end is
    // recorded exactly.
    LaunchedEffect(isPlaying.value) {
        positionMs.value = player.currentPosition
        while (readIsPlaying(isPlaying)) {
            delay(500)
            positionMs.value = player.currentPosition
        }
    }

    // 切集（点选、播完自动下一集、换线路）：先保存正在播的那一集，再停下等新地址。
    val currentEpisodeUrl = session.value?.let { it.episodes.getOrNull(it.startIndex)?.playUrl }
    LaunchedEffect(currentEpisodeUrl) {
        if (playingEpisodeUrl.value.isNotEmpty() && playingEpisodeUrl.value != currentEpisodeUrl) {
            saveCurrentProgress(playingEpisodeUrl, positionMs, durationMs)
            player.pause()
        }
    }

    val readyInfo = (resolve as? ResolveState.Ready)?.info
    LaunchedEffect(readyInfo) {
        val info = readyInfo ?: return@LaunchedEffect
        val s = session.value
        val episode = s?.episodes?.getOrNull(s.startIndex)
        playingEpisodeUrl.value = episode?.playUrl.orEmpty()
        durationMs.value = 0L
        writePlaybackError(playbackError, null)
        // The referer goes in as a request header and wins over a Referer in info.headers.
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setDefaultRequestProperties(info.headers + listOfNotNull(info.referer?.let { "Referer" to it }))
        player.setMediaSource(DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(MediaItem.fromUri(info.url)))
        player.prepare()
        val resumeAt = episode?.let { AppPrefs.loadProgress(it.playUrl, s.sourceId) }
        resumeAt?.let { player.seekTo(it) }
        positionMs.value = resumeAt ?: 0L
        player.play()
    }
    LaunchedEffect(readyInfo, block = VideoRevealAnimation(readyInfo, videoReveal))

    LaunchedEffect(speed.value) {
        AppPrefs.savePlaybackSpeed(speed.value)
        player.setPlaybackSpeed(speed.value)
    }

    // Controls hide 3 s after they are shown while playing; never in the middle of a scrub.
    DisposableEffect(controlsVisible.value, isPlaying.value, scrubbing.value) {
        if (controlsVisible.value && isPlaying.value && !scrubbing.value) {
            autoHideJob.value = scope.launch { autoHideControls(controlsVisible) }
        }
        AutoHideJobDisposable(autoHideJob)
    }

    // The hint clears about 1 s after its last change.
    LaunchedEffect(gestureHint.value) {
        if (gestureHint.value != null) {
            delay(1000)
            gestureHint.value = null
        }
    }

    DisposableEffect(fullscreen.value) {
        val controller = activity?.window?.let { WindowCompat.getInsetsController(it, view) }
        if (fullscreen.value) {
            controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller?.hide(WindowInsetsCompat.Type.systemBars())
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        ControllerRestoreOnDispose(controller, activity)
    }

    LaunchedEffect(notice) {
        noticeText.value = notice ?: return@LaunchedEffect
        delay(4000)
        viewModel.consumeNotice()
    }

    val totalMs = durationMs.value
    val shownProgress = if (scrubbing.value) scrubValue.value
    else if (totalMs > 0) (positionMs.value.toFloat() / totalMs).coerceIn(0f, 1f) else 0f

    CompositionLocalProvider(LocalPlayerBuffering provides isBuffering.value) {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                Box(
                    modifier = (if (fullscreen.value) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                        .background(Color.Black)
                        .pointerInput(player) { detectPlayerTaps(player, positionMs, gestureHint, controlsVisible) }
                        .then(if (activity != null) Modifier.pointerInput(activity, GestureDragHandler(activity, audioManager, gestureHint)) else Modifier),
                ) {
                    AndroidView(
                        factory = { ctx -> SurfaceView(ctx).also { player.setVideoSurfaceView(it) } },
                        modifier = Modifier.fillMaxSize(),
                    )
                    // A black veil fades out for the reveal, since a SurfaceView ignores layer alpha.
                    Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 1f - videoReveal.value)))

                    Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        when (val r = resolve) {
                            is ResolveState.Ready -> playbackError.value?.let { error ->
                                Text(error, color = Color.White)
                                TextButton(onClick = {
                                    writePlaybackError(playbackError, null)
                                    player.prepare()
                                    player.play()
                                }) { Text("重试") }
                            }
                            is ResolveState.Failed -> {
                                Text(r.message, color = Color.White)
                                TextButton(onClick = { viewModel.retryResolve() }) { Text("重试") }
                            }
                            is ResolveState.Failover -> {
                                MorphingLoader()
                                Text(r.message, color = Color.White)
                            }
                            else -> {
                                MorphingLoader()
                                Text("正在解析播放地址…", color = Color.White)
                            }
                        }
                    }

                    // Qualified calls: plain AnimatedVisibility would pick the enclosing Column's
                    // ColumnScope overload, which is not callable from inside this Box. The overlay
                    // classes are invoked from lambdas: passed as the @Composable function type, the
                    // call would find no matching invoke at run time.
                    androidx.compose.animation.AnimatedVisibility(
                        visible = gestureHint.value != null,
                        modifier = Modifier.align(Alignment.TopCenter).padding(top = 16.dp),
                        enter = fadeIn(),
                        exit = fadeOut(),
                    ) { GestureHintOverlay(gestureHint)(this) }
                    androidx.compose.animation.AnimatedVisibility(
                        visible = controlsVisible.value && readyInfo != null && playbackError.value == null,
                        modifier = Modifier.align(Alignment.Center),
                        enter = fadeIn(),
                        exit = fadeOut(),
                    ) { PlayPauseOverlay(player, isEnded, isPlaying)(this) }
                    androidx.compose.animation.AnimatedVisibility(
                        visible = controlsVisible.value,
                        modifier = Modifier.align(Alignment.TopStart),
                        enter = fadeIn(),
                        exit = fadeOut(),
                    ) {
                        IconButton(onClick = onBack) {
                            Icon(Icons.Filled.ArrowBack, contentDescription = "返回", tint = Color.White)
                        }
                    }
                    androidx.compose.animation.AnimatedVisibility(
                        visible = controlsVisible.value,
                        modifier = Modifier.align(Alignment.BottomCenter),
                        enter = fadeIn(),
                        exit = fadeOut(),
                    ) {
                        PlayerControlBar(scrubbing, scrubValue, shownProgress, totalMs, player, positionMs, speed, speedMenu, showEpisodeSheet, fullscreen)
                    }
                }

                AnimatedVisibility(visible = !fullscreen.value, modifier = Modifier.weight(1f)) {
                    val s = session.value
                    if (s != null) {
                        with(PlayerInfoContent(s.title, s.episodes, s.startIndex, positionMs, durationMs, isPlaying, viewModel, player, isEnded)) { Content() }
                    }
                }
            }

            AnimatedVisibility(
                visible = notice != null,
                modifier = Modifier.align(Alignment.TopCenter),
                enter = slideInVertically(initialOffsetY = NegativeHalf) + fadeIn(),
                exit = fadeOut(),
            ) {
                with(NoticeSurface(noticeText)) { Content() }
            }
        }
    }

    if (showEpisodeSheet.value) {
        val s = session.value
        val episodes = s?.episodes.orEmpty()
        ModalBottomSheet(onDismissRequest = { showEpisodeSheet.value = false }) {
            // Lines in order of first appearance, each with the episodes' indices in the session.
            val lines = episodes.withIndex().groupBy { it.value.group }
            val line = remember { mutableIntStateOf(lines.keys.indexOf(episodes.getOrNull(s?.startIndex ?: -1)?.group).coerceAtLeast(0)) }
            if (lines.size > 1) {
                ConnectedTabs(
                    labels = lines.keys.map { it ?: "默认线路" },
                    selectedIndex = line.intValue,
                    onSelect = { line.intValue = it },
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 76.dp),
                contentPadding = PaddingValues(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = EpisodeGridContent(
                    itemsToRender = lines.values.elementAtOrNull(line.intValue).orEmpty(),
                    currentIndex = s?.startIndex ?: -1,
                    onSelectEpisode = { index ->
                        showEpisodeSheet.value = false
                        SwitchEpisodeAction(viewModel)(index)
                    },
                    isPlaying = isPlaying.value,
                ),
            )
        }
    }
}

/**
 * Records the episode playing as playingEpisodeUrl in the current PlaySession's history entry. The
 * episode is looked up by URL, since the session may already point at the next one; with no
 * session, no detail URL or no such episode, nothing is recorded.
 */
internal fun saveCurrentProgress(
    playingEpisodeUrl: MutableState<String>,
    positionMs: MutableState<Long>,
    durationMs: MutableState<Long>,
) {
    val s = PlaySession.state.value ?: return
    val detailUrl = s.detailUrl ?: return
    val index = s.episodes.indexOfFirst { it.playUrl == playingEpisodeUrl.value }
    val episode = s.episodes.getOrNull(index) ?: return
    AppPrefs.recordWatch(
        title = s.title,
        coverUrl = s.coverUrl,
        detailUrl = detailUrl,
        episodeIndex = index,
        episodeName = episode.name,
        episodePlayUrl = episode.playUrl,
        positionMs = positionMs.value,
        durationMs = durationMs.value,
        sourceId = s.sourceId,
    )
}

/** "01:05" under an hour, "1:02:03" from an hour; negative values show as "00:00". */
internal fun formatTime(ms: Long): String {
    val total = ms.coerceAtLeast(0L) / 1000
    val h = total / 3600
    val m = total % 3600 / 60
    val s = total % 60
    return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
    else String.format(Locale.ROOT, "%02d:%02d", m, s)
}

/** Two vertical bars; while the player buffers they pulse, otherwise they stay at PulseAlphaBlock's steady alpha. */
@Composable
internal fun PauseIcon(color: Color, modifier: Modifier) {
    val pulse = if (LocalPlayerBuffering.current && Motion.animationsEnabled) {
        rememberInfiniteTransition(label = "pausePulse").animateFloat(
            initialValue = 0.35f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(Motion.ms(600), easing = Motion.easing), RepeatMode.Reverse),
            label = "pauseAlpha",
        )
    } else null
    Canvas(modifier.graphicsLayer(PulseAlphaBlock(pulse)), contentDescription = "暂停") {
        val bar = Size(size.width * 0.28f, size.height)
        drawRect(color, Offset(size.width * 0.14f, 0f), bar)
        drawRect(color, Offset(size.width * 0.58f, 0f), bar)
    }
}

/** The chip's text: the episode name on one line, bold for the current episode. */
@Composable
internal fun EpisodeChipContent(episode: Episode, isCurrent: Boolean) {
    Text(
        episode.name,
        color = if (isCurrent) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.labelLarge,
    )
}

/** Panel under the video: title, current episode and progress, play/pause, and the current line's episodes. */
@Composable
internal fun PlayerInfoPanel(
    title: String,
    episodes: List<Episode>,
    currentIndex: Int,
    positionMs: Long,
    durationMs: Long,
    isPlaying: Boolean,
    onSwitch: (Int) -> Unit,
    onTogglePlay: () -> Unit,
) {
    val current = episodes.getOrNull(currentIndex)
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(current?.name.orEmpty(), style = MaterialTheme.typography.titleMedium)
                    Text(
                        "${formatTime(positionMs)} / ${formatTime(durationMs)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                FilledTonalIconButton(onClick = onTogglePlay) {
                    if (isPlaying) PauseIcon(color = LocalContentColor.current, modifier = Modifier.size(18.dp))
                    else Icon(Icons.Filled.PlayArrow, contentDescription = "播放")
                }
            }
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 76.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = EpisodeGridContent(
                    itemsToRender = episodes.withIndex().filter { it.value.group == current?.group },
                    currentIndex = currentIndex,
                    onSelectEpisode = onSwitch,
                    isPlaying = isPlaying,
                ),
            )
        }
    }
}

/** The cross-source notice in white. */
@Composable
internal fun NoticeContent(notice: State<String>) {
    Text(
        notice.value,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        color = Color.White,
        style = MaterialTheme.typography.bodyMedium,
    )
}
