package com.demo.animeplayer.ui.detail

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.demo.animeplayer.core.UiState
import com.demo.animeplayer.data.model.AnimeDetail
import com.demo.animeplayer.data.model.Episode
import com.demo.animeplayer.data.repo.DetailSession
import com.demo.animeplayer.data.repo.PlaySession
import com.demo.animeplayer.ui.components.CoverOrigin
import com.demo.animeplayer.ui.components.CoverTransition
import com.demo.animeplayer.ui.components.EmptyView
import com.demo.animeplayer.ui.components.ErrorView
import com.demo.animeplayer.ui.components.Motion
import com.demo.animeplayer.ui.components.rememberSkeletonBrush
import com.demo.animeplayer.ui.components.skeletonPulse

/** 头图高度(dp)。 */
internal const val HEADER_HEIGHT = 300

/** 线性插值。 */
internal fun lerp(start: Float, stop: Float, fraction: Float): Float =
    start + fraction * (stop - start)

@Composable
fun DetailScreen(
    onBack: () -> Unit,
    onPlay: (Int) -> Unit,
    viewModel: DetailViewModel = viewModel(),
) {
    // Both flows are collected as Compose state, so a new UiState or a new tapped brief recomposes
    // the screen.
    val state by viewModel.state.collectAsState()
    val tappedBrief by DetailSession.target.collectAsState()

    // 详情内容未到时,先用列表点到的条目(需有封面)作为占位详情画出头图,正文部分显示骨架。
    val contentDetail = (state as? UiState.Content)?.data
    // Falls back to the tapped brief only while loading and when it has a non-blank cover. Its
    // empty intro and episode list are never shown, because placeholderBelowHeader swaps them for a
    // skeleton.
    val detail = contentDetail
        ?: tappedBrief?.takeIf { state is UiState.Loading && !it.coverUrl.isNullOrBlank() }
            ?.let { AnimeDetail(it, "", emptyList()) }

    when {
        // The tapped brief stands in only while loading, so Empty and Error reach their views.
        detail != null -> DetailContent(detail, onBack, onPlay, placeholderBelowHeader = contentDetail == null)
        // `state` is a delegated property, so Kotlin cannot smart-cast it after the `is` check;
        // the explicit cast is required.
        state is UiState.Empty -> CenteredBox {
            val s = state as UiState.Empty; EmptyView(s.message, s.hint)
        }
        state is UiState.Error -> CenteredBox {
            val s = state as UiState.Error
            // Retry is offered only when the error says it can be retried; the retry goes back to
            // the view model.
            ErrorView(s.message, canRetry = s.canRetry, onRetry = { viewModel.retry() })
        }
        else -> DetailLoading()
    }
}

@Composable
private fun CenteredBox(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { content() }
}

@Composable
private fun DetailContent(
    detail: AnimeDetail,
    onBack: () -> Unit,
    onPlay: (Int) -> Unit,
    placeholderBelowHeader: Boolean = false,
) {
    // The list state is remembered here so that collapseFraction, showBackButton and the
    // LazyColumn all read the same scroll position.
    val listState = rememberLazyListState()
    val density = LocalDensity.current
    // Header height in pixels for the current density. For example, 300dp at density 2.75 gives
    // 825px.
    val headerPx = with(density) { HEADER_HEIGHT.dp.toPx() }

    // 头图滚过的比例(0..1):首项可见时取其滚动偏移,否则视为已滚过整个头图。
    val collapseFraction: () -> Float = remember(headerPx) {
        {
            // The lambda reads listState at call time, not when it is remembered. Any
            // derivedStateOf or graphics layer that calls it therefore tracks scroll. With 825px,
            // an offset of 412.5 gives 0.5. Any index above 0 gives 1.
            val offset = if (listState.firstVisibleItemIndex == 0) {
                listState.firstVisibleItemScrollOffset.toFloat()
            } else {
                headerPx
            }
            (offset / headerPx).coerceIn(0f, 1f)
        }
    }
    // Wrapping the check in derivedStateOf means the screen recomposes only when the 0.35
    // threshold is crossed, not on every scroll pixel. At 825px the button appears past about
    // 289px of scroll.
    val showBackButton by remember(headerPx) {
        derivedStateOf { collapseFraction() > 0.35f }
    }

    // ── 封面飞行 ──
    // progress 从 0 到 1;origin 是列表进入详情时记下的起点(取用即清除)。
    val flightKey = detail.brief.detailUrl
    // Progress and origin are keyed on detailUrl. A new AnimeDetail object with the same URL keeps
    // the running flight, while a different URL starts a fresh one.
    val progress = remember(flightKey) { Animatable(0f) }
    // consume runs once per key because it sits inside remember, so recompositions do not read the
    // origin again.
    val origin = remember(flightKey) { CoverTransition.consume(flightKey) }
    // 飞行是否已完成。
    val flightDone = remember(flightKey) { derivedStateOf { progress.value >= 1f } }

    // 头图槽位的实际尺寸/位置,以及是否已测量。
    val headerSlot = remember { mutableStateOf(IntSize.Zero) }
    // Position of the header slot in root coordinates. Together with headerSlot, it is the landing
    // target of the flight and the starting point of the return flight.
    val headerSlotInRoot = remember { mutableStateOf(Offset.Zero) }
    // These three states are not keyed, so they survive a change of flightKey within the same
    // DetailContent.
    val targetMeasured = remember { mutableStateOf(false) }

    // 离开详情时记下头图位置,列表卡片据此播放返程飞行。
    DisposableEffect(flightKey) {
        // On leaving, or when flightKey changes, the last measured header box is handed to
        // CoverTransition.beginReturn. A slot that was never measured still has zero size, so no
        // return flight is started.
        onDispose {
            val size = headerSlot.value
            if (size.width > 0 && size.height > 0) {
                val at = headerSlotInRoot.value
                CoverTransition.beginReturn(flightKey, CoverOrigin(at.x, at.y, size.width.toFloat(), size.height.toFloat()))
            }
        }
    }

    // 头图测量到有效尺寸后,飞行从 0 重新播放到 1。
    LaunchedEffect(flightKey, headerSlot.value, targetMeasured.value) {
        // The flight waits for a non-zero header size. Each change of key, size or targetMeasured
        // relaunches the effect, which cancels the previous animation.
        if (headerSlot.value.width > 0 && headerSlot.value.height > 0) {
            // Snapping to 0 first makes every relaunch replay the whole flight, rather than
            // continuing from wherever the cancelled run stopped.
            progress.snapTo(0f)
            progress.animateTo(1f, tween(Motion.ms(Motion.SLOW), easing = Motion.entrance))
        }
    }

    // TopStart alignment lets the back button overlay the list's top-left corner.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        LazyColumn(
            Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(bottom = 32.dp),
        ) {
            // The header must stay item 0, because collapseFraction treats index 0 as the header
            // when measuring scroll.
            item {
                // 头图:记下自身尺寸与在根布局中的位置作为飞行落点,随滚动视差上移。
                DetailFlightItem(
                    detail, headerSlot, headerSlotInRoot, targetMeasured, origin,
                    progress, collapseFraction, headerPx, flightDone,
                )
            }
            // While only the placeholder detail is shown, its empty intro and episodes are
            // replaced by the skeleton.
            if (placeholderBelowHeader) {
                item { DetailBelowHeaderSkeleton() }
            } else {
                // The intro and episodes are separate items, so each is composed lazily as it
                // scrolls into view.
                item { IntroCard(detail.intro) }
                item { EpisodeSection(detail, onPlay) }
            }
        }

        // 返回键 —— 滚过一定进度才出现,淡入淡出。
        AnimatedVisibility(
            visible = showBackButton,
            modifier = Modifier.align(Alignment.TopStart).padding(12.dp),
            enter = fadeIn(tween(Motion.ms(Motion.QUICK), easing = Motion.easing)),
            exit = fadeOut(tween(Motion.ms(Motion.QUICK))),
        ) {
            // The 0.92 alpha surface keeps the button readable over the header image and the list.
            Surface(
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
                shadowElevation = 4.dp,
            ) {
                IconButton(onClick = onBack) {
                    // The content description is the localized "back" label for accessibility.
                    Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                }
            }
        }
    }
}

// ── 详情正文骨架 ───────────────────────────────────────────

/** 正文内容加载中时显示在头图下方的骨架。 */
@Composable
private fun DetailBelowHeaderSkeleton() {
    // One brush is shared by every placeholder shape, so all of them shimmer in step.
    val shimmer = rememberSkeletonBrush()
    Column(Modifier.padding(16.dp)) {
        Box(
            Modifier.fillMaxWidth().height(96.dp)
                .background(shimmer, RoundedCornerShape(14.dp))
        )
        Spacer(Modifier.height(18.dp))
        Box(Modifier.fillMaxWidth(0.4f).height(20.dp).background(shimmer, RoundedCornerShape(6.dp)))
        Spacer(Modifier.height(12.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Four chip-sized boxes stand in for the episode buttons.
            repeat(4) {
                Box(
                    Modifier.width(72.dp).height(40.dp)
                        .background(shimmer, RoundedCornerShape(10.dp))
                )
            }
        }
    }
}

/** 简介卡片 —— 收起时最多 4 行;超过 80 字时显示展开/收起按钮,箭头随之旋转。 */
@Composable
private fun IntroCard(intro: String) {
    // rememberSaveable keeps the expanded flag across configuration changes and process
    // recreation.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // The chevron angle animates between 0 and 180 degrees with the same timing as the card's size
    // change.
    val chevron by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = tween(Motion.ms(Motion.NORMAL), easing = Motion.easing),
        label = "chevron",
    )
    // animateContentSize smooths the height jump when maxLines switches between 4 and unlimited.
    Card(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .animateContentSize(animationSpec = tween(Motion.ms(Motion.NORMAL), easing = Motion.easing)),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text("简介", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            // A blank intro shows the "no intro" text instead of an empty body.
            Text(
                text = intro.ifBlank { "暂无简介" },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = if (expanded) Int.MAX_VALUE else 4,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The toggle depends on character count, not on rendered lines. An intro of 81
            // characters gets the button; one of 80 does not.
            if (intro.length > 80) {
                Spacer(Modifier.height(10.dp))
                Row(
                    Modifier.clickable { expanded = !expanded }.align(Alignment.End),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        if (expanded) "收起" else "展开",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // Rotating about the X axis by 180 degrees flips the down arrow so it points
                    // up when expanded.
                    Icon(
                        Icons.Default.KeyboardArrowDown,
                        contentDescription = null,
                        modifier = Modifier
                            .size(18.dp)
                            .graphicsLayer { rotationX = chevron },
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun EpisodeSection(detail: AnimeDetail, onPlay: (Int) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("选集", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            // Null counts as one distinct group. For groups [A, A, B, null], lineCount is 3 and
            // the summary names 3 lines.
            val lineCount = detail.episodes.map { it.group }.distinct().size
            val summary = if (lineCount > 1) {
                "$lineCount 条线路 · 共 ${detail.episodes.size} 集"
            } else {
                "共 ${detail.episodes.size} 集"
            }
            Text(
                summary,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }

        // With no episodes, a notice is shown under the header row and return@Column skips the
        // grid.
        if (detail.episodes.isEmpty()) {
            EmptyView(
                "暂无可用集数", "可能该资源仅提供预告或已下架",
                Modifier.fillMaxWidth(),
            )
            return@Column
        }

        // 按「线路」分组,每组内集数流式排列;所有集都没有线路名时不显示线路标题。
        // 点集 → 写入播放会话 → 回调导航到播放器。
        val grouped = detail.episodes.groupBy { it.group }
        // Headers appear only when at least one episode has a line name; null-group episodes are
        // then labelled "默认线路". groupBy keeps the order in which groups first appear.
        val showGroupHeaders = grouped.keys.any { it != null }
        Column(Modifier.fillMaxWidth()) {
            grouped.forEach { (group, eps) ->
                if (showGroupHeaders) {
                    Text(
                        group ?: "默认线路",
                        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 2.dp),
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                // FlowRow wraps the chips onto new rows, with 8dp gaps in both directions.
                FlowRow(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    eps.forEach { ep ->
                        // 记下全集及点到的集在全集中的下标,播放器据此切集。
                        val idx = detail.episodes.indexOf(ep)
                        EpisodeChip(ep) {
                            // The session receives the whole list and the index, so the player can
                            // switch episodes. It is written first, and onPlay is called
                            // afterwards.
                            PlaySession.start(
                                detail.brief.title,
                                detail.brief.coverUrl,
                                detail.brief.detailUrl,
                                detail.episodes,
                                idx,
                                detail.brief.sourceId,
                            )
                            onPlay(idx)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun EpisodeChip(ep: Episode, onClick: () -> Unit) {
    FilledTonalButton(
        onClick = onClick,
        shape = RoundedCornerShape(10.dp),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
    ) {
        // Long episode names are cut to one line with an ellipsis, so the chips keep a uniform
        // height.
        Text(ep.name, maxLines = 1, style = MaterialTheme.typography.labelLarge, overflow = TextOverflow.Ellipsis)
    }
}

// ── 加载骨架 ─────────────────────────────────────────────
@Composable
private fun DetailLoading() {
    // This is the full-page skeleton, used when there is neither content nor a usable tapped
    // brief.
    val shimmer = rememberSkeletonBrush()
    // 整组骨架加脉动效果。
    LazyColumn(Modifier.fillMaxSize().skeletonPulse()) {
        // The skeleton header uses HEADER_HEIGHT, so the layout matches the real header once
        // content arrives.
        item {
            Box(Modifier.fillMaxWidth().height(HEADER_HEIGHT.dp).background(shimmer))
        }
        item {
            Column(Modifier.padding(16.dp)) {
                // Three full-width bars stand in for the body text, each followed by a 12dp gap.
                repeat(3) {
                    Box(Modifier.fillMaxWidth().height(20.dp).background(shimmer, RoundedCornerShape(6.dp)))
                    Spacer(Modifier.height(12.dp))
                }
            }
        }
    }
}
