/*
 * Renders the search page: a query field bound to SearchViewModel, a fading "searching" indicator,
 * and a body that switches by UiState subtype among error, empty, skeleton and per-source results.
 * The query, state and searching flows are collected independently, so the indicator can show
 * while results are already displayed. Content holds a list of SourceSearchGroup, each turned into
 * a full-width header, then its items when Done, or one placeholder row while Pending. Clearing
 * and retry go back through the view model, and opening a card goes up through onOpenDetail.
 */
package com.demo.animeplayer.ui.search

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.demo.animeplayer.core.UiState
import com.demo.animeplayer.data.model.AnimeBrief
import com.demo.animeplayer.ui.components.AnimeCard
import com.demo.animeplayer.ui.components.EmptyView
import com.demo.animeplayer.ui.components.Entrance
import com.demo.animeplayer.ui.components.ErrorView
import com.demo.animeplayer.ui.components.Motion
import com.demo.animeplayer.ui.components.rememberSkeletonBrush
import com.demo.animeplayer.ui.components.skeletonPulse

/**
 * 搜索页：输入查询后按源分组展示结果，每组独立呈现进行中/完成/失败状态。
 */
@Composable
fun SearchScreen(
    onOpenDetail: (AnimeBrief) -> Unit,
    viewModel: SearchViewModel = viewModel(),
) {
    val query by viewModel.query.collectAsState()
    val grouped by viewModel.state.collectAsState()
    val searching by viewModel.searching.collectAsState()

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = query,
            onValueChange = viewModel::onQueryChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("搜索作品名 / 拼音…") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            trailingIcon = {
                // 有输入时才显示清空按钮。
                AnimatedVisibility(
                    visible = query.isNotEmpty(),
                    enter = fadeIn(tween(Motion.ms(Motion.QUICK), easing = Motion.easing)),
                    exit = fadeOut(tween(Motion.ms(Motion.PRESS))),
                ) {
                    // Clearing goes through onQueryChange(""), the same path as typing, so
                    // whatever the view model does on a query change also happens on clear.
                    IconButton(
                        onClick = { viewModel.onQueryChange("") },
                    ) {
                        Icon(Icons.Default.Close, contentDescription = "清空")
                    }
                }
            },
        )
        // 搜索进行中时淡入显示指示器。
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The Row keeps its 6dp top padding even when the indicator is hidden, so the gap
            // under the field does not jump.
            AnimatedVisibility(
                visible = searching,
                enter = fadeIn(tween(Motion.ms(Motion.QUICK), easing = Motion.easing)),
                exit = fadeOut(tween(Motion.ms(Motion.QUICK), easing = Motion.easing)),
            ) {
                SearchingIndicator()
            }
        }
        Spacer(Modifier.height(4.dp))

        // Because contentKey is the state's class, only a change of UiState subtype crossfades. A
        // new Content value, such as a group moving from Pending to Done, is swapped in place
        // without a fade.
        AnimatedContent(
            targetState = grouped,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = {
                fadeIn(tween(Motion.ms(Motion.QUICK), easing = Motion.easing)) togetherWith fadeOut(tween(Motion.ms(Motion.PRESS)))
            },
            contentKey = { it::class },
            label = "searchState",
        ) { state ->
            when (state) {
                is UiState.Error -> CenteredBox { SearchErrorHint(state, viewModel) }
                is UiState.Empty -> CenteredBox { EmptySearchHint(state) }
                is UiState.Loading -> SearchSkeleton()
                is UiState.Content -> SearchResults(state.data, onOpenDetail)
            }
        }
    }
}

/**
 * Fills the remaining space and centers the error and empty hints.
 */
@Composable
private fun CenteredBox(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** 按源分组的结果网格：每组先是组头（源名 + 状态），随后是该源作品或占位。 */
@Composable
private fun SearchResults(groups: List<SourceSearchGroup>, onOpenDetail: (AnimeBrief) -> Unit) {
    // Adaptive columns fit as many 132dp-minimum cells as possible. For example, 328dp of width
    // gives (328+12)/(132+12) ≈ 2.36, so 2 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 132.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Header and placeholder keys are built from sourceId, so each group's sourceId must be
        // unique within the list or the grid gets duplicate keys.
        groups.forEach { group ->
            item(
                key = "header:${group.sourceId}",
                span = { GridItemSpan(maxLineSpan) },
            ) { GroupHeader(group) }
            // 仅完成状态有作品，其余状态按空列表处理。
            val items = (group.status as? SourceSearchGroup.Status.Done)?.items ?: emptyList()
            // The item argument is unused; the whole list and the index are passed on so the card
            // can read both.
            itemsIndexed(
                items,
                key = { index, item -> searchItemKey(index, item) },
            ) { index, item -> SearchResultItem(items, index, onOpenDetail) }
            // 该源仍在搜索且暂无结果时，放一张占位。
            if (items.isEmpty() && group.status is SourceSearchGroup.Status.Pending) {
                // A Failed group gets neither items nor a placeholder, so it appears as its header
                // alone.
                item(
                    key = "ph:${group.sourceId}",
                    span = { GridItemSpan(maxLineSpan) },
                ) { PendingPlaceholder() }
            }
        }
    }
}

/** 组头：源名 + 计数/状态。 */
@Composable
internal fun GroupHeader(group: SourceSearchGroup) {
    // The status part sits after the source name, separated by a fixed 8dp spacer.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(group.sourceName, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        // Pending is matched by equality, not with is, unlike Done and Failed, which carry data.
        when (val status = group.status) {
            is SourceSearchGroup.Status.Done -> Text(
                "${status.items.size} 条",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
            )
            is SourceSearchGroup.Status.Failed -> Text(
                "失败：${status.message}",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.error,
            )
            // A 12dp spinner marks a source that is still searching.
            SourceSearchGroup.Status.Pending -> CircularProgressIndicator(
                modifier = Modifier.size(12.dp),
                strokeWidth = 1.5.dp,
            )
        }
    }
}

/** 加载态骨架网格。 */
@Composable
private fun SearchSkeleton() {
    // One brush is made here and passed to all eight cards, and the pulse is applied once to the
    // whole grid rather than to each card.
    val brush = rememberSkeletonBrush()
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 132.dp),
        modifier = Modifier.fillMaxSize().skeletonPulse(),
        contentPadding = PaddingValues(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Always eight placeholder cards, whatever the screen width.
        items(8) {
            skeletonCard(brush)
        }
    }
}

/** 搜索进行中的小指示器。 */
@Composable
private fun SearchingIndicator() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
        Text("正在搜索…", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.outline)
    }
}

@Composable
private fun SearchErrorHint(state: UiState.Error, viewModel: SearchViewModel) {
    // Retry is delegated to the view model, and canRetry is passed through unchanged.
    ErrorView(state.message, state.canRetry, onRetry = { viewModel.retry() })
}

@Composable
private fun EmptySearchHint(state: UiState.Empty) {
    // Message and hint come straight from the Empty state.
    EmptyView(state.message, state.hint)
}

/** 同一作品可能来自多个源，键里带上源 id，保证跨组唯一。 */
private fun searchItemKey(index: Int, item: AnimeBrief): String = "${item.sourceId}:$index:${item.detailUrl}"

/** 结果卡片：按作品入场一次。 */
@Composable
private fun SearchResultItem(items: List<AnimeBrief>, index: Int, onOpenDetail: (AnimeBrief) -> Unit) {
    // The index serves both to pick the item and to give Entrance its position.
    val item = items[index]
    // The entrance key leaves out the index that the grid key includes. For example, the item at
    // index 2 from source "a" with URL "/x" has grid key "a:2:/x" but entrance key "search:a:/x".
    Entrance(index = index, itemKey = "search:${item.sourceId}:${item.detailUrl}") {
        AnimeCard(brief = item, onClick = { onOpenDetail(item) })
    }
}

/** 源仍在搜索时的一行骨架卡片。 */
@Composable
private fun PendingPlaceholder() {
    val brush = rememberSkeletonBrush()
    Row(
        modifier = Modifier.fillMaxWidth().skeletonPulse(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Three equal-weight slots are drawn whatever the grid's column count, since this item
        // spans the full line.
        repeat(3) { Box(Modifier.weight(1f)) { skeletonCard(brush) } }
    }
}

/** 单张骨架卡片：封面 + 标题条。 */
@Composable
private fun skeletonCard(brush: Brush) {
    Column {
        // An aspect ratio of 0.65 is width over height, so a 132dp-wide card gets a cover about
        // 203dp tall.
        Box(Modifier.fillMaxWidth().aspectRatio(0.65f).background(brush, RoundedCornerShape(12.dp)))
        Spacer(Modifier.height(6.dp))
        // The title bar is 80% of the card width and 14dp tall, sitting 6dp below the cover.
        Box(Modifier.fillMaxWidth(0.8f).height(14.dp).background(brush, RoundedCornerShape(4.dp)))
    }
}
