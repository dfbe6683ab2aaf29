/*
 * Renders the home tab by collecting the view model's UiState and cross-fading between a skeleton
 * grid, empty and error views, and a content grid. The content grid stacks a full-width header
 * (app name, current source, optional banner carousel), a section header whose action asks the
 * view model for a forced refresh, and an adaptive grid of anime cards. In the carousel, a single
 * Animatable holds the current page's playback progress. A coroutine restarted on each settled
 * page fills it over AUTO_PLAY_MS and then scrolls to the next page, while the dot row reads that
 * value in a graphics layer to draw its bar.
 */
package com.demo.animeplayer.ui.home

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.demo.animeplayer.core.UiState
import com.demo.animeplayer.data.model.AnimeBrief
import com.demo.animeplayer.data.model.HomeData
import com.demo.animeplayer.R
import com.demo.animeplayer.data.source.SourceRegistry
import com.demo.animeplayer.ui.components.AnimeCard
import com.demo.animeplayer.ui.components.AnimeImage
import com.demo.animeplayer.ui.components.EmptyView
import com.demo.animeplayer.ui.components.ErrorView
import com.demo.animeplayer.ui.components.Motion
import com.demo.animeplayer.ui.components.rememberSkeletonBrush
import com.demo.animeplayer.ui.components.skeletonPulse
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.sin

@Composable
fun HomeScreen(
    onOpenDetail: (AnimeBrief) -> Unit,
    viewModel: HomeViewModel = viewModel(),
) {
    val uiState by viewModel.state.collectAsState()
    // contentKey maps each state to its class, so the fade only plays when the kind of state
    // changes; a new Content carrying different data reuses the same slot without a cross-fade.
    AnimatedContent(
        targetState = uiState,
        modifier = Modifier.fillMaxSize(),
        transitionSpec = { fadeIn() togetherWith fadeOut() },
        label = "homeState",
        contentKey = { it::class },
    ) { state ->
        when (state) {
            is UiState.Loading -> HomeSkeleton()
            is UiState.Empty -> CenteredBox {
                EmptyView(state.message, state.hint)
            }
            is UiState.Error -> CenteredBox {
                // Retry calls refresh with its default arguments, whereas the content's refresh
                // action below passes force = true; the two paths reach the view model
                // differently.
                ErrorView(state.message, state.canRetry, { viewModel.refresh() })
            }
            is UiState.Content -> HomeContent(
                data = state.data,
                onOpenDetail = onOpenDetail,
                onRefresh = { viewModel.refresh(force = true) },
            )
        }
    }
}

@Composable
private fun CenteredBox(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) { content() }
}

@Composable
private fun HomeContent(
    data: HomeData,
    onOpenDetail: (AnimeBrief) -> Unit,
    onRefresh: () -> Unit,
) {
    LazyVerticalGrid(
        columns = GridCells.Adaptive(132.dp),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.fillMaxSize(),
    ) {
        fullSpanItem {
            Column {
                HeroHeader()
                // The spacers and carousel are added only when there are banners, so an empty
                // banner list leaves no gap under the header.
                if (data.banner.isNotEmpty()) {
                    Spacer(Modifier.height(14.dp))
                    BannerCarousel(items = data.banner, onClick = onOpenDetail)
                    Spacer(Modifier.height(10.dp))
                }
            }
        }
        fullSpanItem {
            SectionHeader(
                title = "发现",
                action = "换一批",
                onAction = onRefresh,
            )
        }
        // detailUrl is used as the lazy key, so it must be unique within data.items; lazy grids do
        // not accept repeated keys.
        itemsIndexed(data.items, key = { _, it -> it.detailUrl }) { _, anime ->
            AnimeCard(brief = anime, onClick = { onOpenDetail(anime) })
        }
    }
}

/** 页头：应用名与当前番源。 */
@Composable
private fun HeroHeader() {
    // Reading the registry's flow as state recomposes this header whenever the selected source
    // changes.
    val source by SourceRegistry.current.collectAsState()
    Column(Modifier.fillMaxWidth().padding(top = 4.dp)) {
        Text(
            stringResource(R.string.app_name),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        Text(
            "当前番源：${source.displayName}",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.outline,
        )
    }
}

private fun LazyGridScope.fullSpanItem(content: @Composable () -> Unit) {
    // maxLineSpan is the column count of the current line, so the item always fills a whole row
    // whatever number of columns Adaptive chose.
    item(span = { GridItemSpan(maxLineSpan) }) { content() }
}

@Composable
private fun SectionHeader(title: String, action: String?, onAction: () -> Unit) {
    // The remembered Animatable outlives recompositions, so a spin that is already running keeps
    // its angle between frames.
    val rotation = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.weight(1f))
        if (action != null) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable {
                        // The refresh callback runs before the spin is launched, so the animation
                        // never delays the request.
                        onAction()
                        scope.launch {
                            // Snapping to 0 first makes a repeated tap restart a full turn from
                            // the start. Animatable cancels the spin that was running when a new
                            // snap or animation begins.
                            rotation.snapTo(0f)
                            rotation.animateTo(
                                targetValue = 360f,
                                animationSpec = tween(
                                    durationMillis = Motion.ms(300),
                                    easing = Motion.easing,
                                ),
                            )
                        }
                    }
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = null,
                    modifier = Modifier
                        .size(15.dp)
                        .graphicsLayer {
                            rotationZ = rotation.value
                            // The scale adds 14% of the positive sine of the angle. At 90° s =
                            // 1.14; at 0°, 180° and 360° s = 1; from 180° to 360° the sine is
                            // negative and clamped, so the icon swells only during the first half
                            // turn.
                            val s = 1f + 0.14f * sin(Math.toRadians(rotation.value.toDouble())).toFloat().coerceAtLeast(0f)
                            scaleX = s; scaleY = s
                        },
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    action,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

@Composable
private fun BannerCarousel(items: List<AnimeBrief>, onClick: (AnimeBrief) -> Unit) {
    // Returning early keeps rememberPagerState from being created with zero pages.
    if (items.isEmpty()) return
    // pageCount is a lambda, so it reads items.size each time and follows a changed list without a
    // new pager state.
    val pagerState = rememberPagerState(pageCount = { items.size })
    val progress = remember { Animatable(0f) }
    // 自动轮播：单个 Animatable 驱动圆点进度条，达到 1f 时翻页
    LaunchedEffect(pagerState, items.size) {
        // With one banner there is nothing to advance to, so no timer runs and progress stays at
        // 0.
        if (items.size <= 1) return@LaunchedEffect
        // collectLatest restarts the cycle whenever a page settles, whether after a swipe or after
        // the auto-advance below, so the progress bar always refills from 0 on the newly shown
        // page and a running page scroll is never cancelled halfway.
        snapshotFlow { pagerState.settledPage }.collectLatest {
            // Resetting to 0 on every settled page makes the bar start empty even if the previous
            // page was left half filled.
            progress.snapTo(0f)
            // Linear easing keeps the bar proportional to elapsed time; for example, 2.5s into the
            // 5000ms cycle the bar is half full.
            progress.animateTo(
                1f,
                animationSpec = tween(
                    durationMillis = AUTO_PLAY_MS,
                    easing = LinearEasing,
                ),
            )
            // The modulo wraps the last page back to the first. With 4 banners on page 3, next is
            // (3 + 1) % 4 = 0, and the pager scrolls back across the pages.
            val next = (pagerState.currentPage + 1) % items.size
            pagerState.animateScrollToPage(
                page = next,
                animationSpec = tween(durationMillis = Motion.ms(480), easing = Motion.easing),
            )
        }
    }
    Column {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .height(186.dp),
            contentPadding = PaddingValues(horizontal = 2.dp),
            pageSpacing = 10.dp,
        ) { page ->
            val anime = items[page]
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // The offset is 0 for the centred page and grows as a page moves away. It
                        // is clamped to 1, so a neighbour at offset 1 is scaled to 0.96 and pages
                        // further out shrink no more.
                        val offset = pagerState.getOffsetDistanceInPages(page)
                        val distance = abs(offset).coerceIn(0f, 1f)
                        scaleX = 1f - distance * 0.04f
                        scaleY = 1f - distance * 0.04f
                    }
                    .clip(RoundedCornerShape(16.dp))
                    .clickable { onClick(anime) },
            ) {
                AnimeImage(
                    url = anime.coverUrl,
                    contentDescription = anime.title,
                    modifier = Modifier.fillMaxSize(),
                )
                // The dark gradient sits under the bottom 72dp so the white title and badge stay
                // readable on bright covers.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(72.dp)
                        .background(
                            Brush.verticalGradient(
                                listOf(Color.Transparent, Color.Black.copy(alpha = 0.72f)),
                            ),
                        ),
                )
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(14.dp),
                ) {
                    Text(
                        text = anime.title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = Color.White,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The badge line appears only when the badge is non-null and not blank.
                    anime.badge?.takeIf { it.isNotBlank() }?.let { b ->
                        Text(
                            text = b,
                            style = MaterialTheme.typography.labelSmall,
                            color = Color.White.copy(alpha = 0.85f),
                            maxLines = 1,
                        )
                    }
                }
            }
        }
        // 圆点指示器：当前页横向拉伸（圆→药丸）并渐变为主色；
        // 仅当前页显示一道向右增长的进度条
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            items.forEachIndexed { index, _ ->
                val isCurrent = index == pagerState.currentPage
                BannerDot(
                    selected = isCurrent,
                    progress = { if (isCurrent) progress.value else 0f },
                )
            }
        }
    }
}

@Composable
private fun BannerDot(selected: Boolean, progress: () -> Float = { 0f }) {
    // The 2.75 stretch applies only through graphicsLayer, so each dot still takes 8dp plus
    // padding in layout and the row does not reflow when the selection moves.
    val scaleX by animateFloatAsState(
        targetValue = if (selected) 2.75f else 1f,
        animationSpec = tween(
            durationMillis = Motion.ms(Motion.QUICK),
            easing = Motion.easing,
        ),
        label = "dotScaleX",
    )
    val color by animateColorAsState(
        targetValue = if (selected) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.outlineVariant,
        animationSpec = tween(
            durationMillis = Motion.ms(Motion.QUICK),
            easing = Motion.easing,
        ),
        label = "dotColor",
    )
    Box(
        modifier = Modifier
            .padding(horizontal = 3.dp)
            .width(8.dp)
            .height(8.dp)
            .graphicsLayer { this.scaleX = scaleX }
            .background(
                if (selected) color.copy(alpha = 0.35f) else color,
                RoundedCornerShape(4.dp),
            ),
    ) {
        if (selected) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Progress is clamped to 0..1 and used as a horizontal scale on top of the
                        // dot's own stretch; at 0.5 the bar covers the left half of the pill.
                        this.scaleX = progress().coerceIn(0f, 1f)
                        // A pivot at the left edge, half-way down, makes the bar grow rightward
                        // instead of outward from the centre.
                        transformOrigin = TransformOrigin(0f, 0.5f)
                    }
                    .background(color, RoundedCornerShape(4.dp)),
            )
        }
    }
}

@Composable
private fun HomeSkeleton() {
    val brush = rememberSkeletonBrush()
    // The placeholder grid uses the same 132dp adaptive columns and 12dp spacing as the real
    // content, so the column count matches once content replaces it.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(132.dp),
        modifier = Modifier
            .fillMaxSize()
            .skeletonPulse(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Box(Modifier.fillMaxWidth().height(32.dp).background(brush, RoundedCornerShape(8.dp)))
        }
        // Ten 2:3 blocks stand in for cards; the count is fixed and does not depend on how many
        // items later load.
        items(10) {
            Box(
                modifier = Modifier
                    .aspectRatio(2f / 3f)
                    .background(brush, RoundedCornerShape(12.dp)),
            )
        }
    }
}

/**
 * This is the time the progress bar takes to fill on each banner page; the page scroll animation
 * runs afterwards, on top of this time.
 */
private const val AUTO_PLAY_MS = 5000
