/*
 * Shows a category browser for the currently selected data source. Filter choices live in
 * remembered state keyed to the source id, so switching sources resets them. A single
 * LaunchedEffect turns any change in source or filters into a viewModel.load call and scrolls the
 * grid back to the top. The view model's UiState drives an animated area that shows a skeleton,
 * empty, error or content grid. While the view model reports canLoadMore, the content grid ends
 * with a spinner and an invisible trigger item that calls loadMore.
 */
package com.demo.animeplayer.ui.category

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import com.demo.animeplayer.core.UiState
import com.demo.animeplayer.data.model.AnimeBrief
import com.demo.animeplayer.data.source.CategoryFilter
import com.demo.animeplayer.data.source.MacCmsSource
import com.demo.animeplayer.data.source.SourceRegistry
import com.demo.animeplayer.ui.components.AnimeCard
import com.demo.animeplayer.ui.components.EmptyView
import com.demo.animeplayer.ui.components.ErrorView
import com.demo.animeplayer.ui.components.Motion
import com.demo.animeplayer.ui.components.rememberSkeletonBrush
import com.demo.animeplayer.ui.components.skeletonPulse

/**
 * onOpenDetail receives the AnimeBrief of the tapped card. The view model defaults to the instance
 * scoped to the current ViewModelStoreOwner.
 */
@Composable
fun CategoryScreen(
    onOpenDetail: (AnimeBrief) -> Unit,
    viewModel: CategoryViewModel = viewModel(),
) {
    // Collected as state, so a source switch in SourceRegistry recomposes the screen and re-keys
    // every remember(source.id) below.
    val source by SourceRegistry.current.collectAsState()

    // 切换数据源时，按该源的分类类型重置为首个可用分类
    var selectedType by remember(source.id) {
        // categoryTypes holds (label, value) pairs, and the value is what gets selected. A source
        // whose first pair has the value "anime" starts on "anime". A source with no types starts
        // on an empty string.
        mutableStateOf(source.categoryTypes.firstOrNull()?.second ?: "")
    }
    // Null means no area filter, which the leading area chip represents. The language filter below
    // follows the same convention.
    var selectedArea by remember(source.id) { mutableStateOf<String?>(null) }
    var selectedLanguage by remember(source.id) { mutableStateOf<String?>(null) }
    // Kept as an immutable set that is replaced on each toggle. Assigning a new set instance is
    // what changes the state and restarts the load effect.
    var selectedTags by remember(source.id) { mutableStateOf(setOf<String>()) }

    val state by viewModel.state.collectAsState()
    val canLoadMore by viewModel.canLoadMore.collectAsState()
    // Remembered outside AnimatedContent, so the scroll position survives switches between the
    // loading, error and content states. The load effect also uses it to jump back to the top.
    val gridState = rememberLazyGridState()
    // Only types, areas and tags decide whether the filter rows are shown. Languages are not
    // checked here.
    val hasFacetConfig = source.categoryTypes.isNotEmpty() ||
        source.categoryAreas.isNotEmpty() ||
        source.categoryTags.isNotEmpty()
    // 搜索型分类不支持地区 / 语言 / 标签筛选
    val canFilterMetadata = !selectedType.startsWith(MacCmsSource.SEARCH_TYPE_PREFIX)

    // Any change to these keys cancels the running effect and starts a new one. Tapping a tag, for
    // example, issues one load with the new CategoryFilter and then scrolls to the first item. The
    // CategoryFilter is built in the order type, tags, area, language.
    LaunchedEffect(source.id, selectedType, selectedArea, selectedLanguage, selectedTags) {
        viewModel.load(CategoryFilter(selectedType, selectedTags, selectedArea, selectedLanguage))
        gridState.scrollToItem(0)
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(8.dp))

        // Without any facet configuration, only a hint line is shown, but the load effect still
        // runs with the current (possibly empty) type.
        if (hasFacetConfig) {
            // 一级分类：分类类型 tab
            LazyRow(
                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Destructures each (label, value) pair. Tapping a tab stores its value, which
                // restarts the load effect. If the new type starts with the search prefix, the
                // rows below are hidden, but any area, language or tag already chosen stays in
                // state and is still passed to load.
                itemsIndexed(source.categoryTypes) { _, (label, value) ->
                    CategoryTab(
                        title = label,
                        selected = value == selectedType,
                        onClick = { selectedType = value },
                    )
                }
            }
            Spacer(Modifier.height(4.dp))

            // 二级筛选：地区 / 语言 / 标签
            if (canFilterMetadata) {
                // The leading "地区" chip stands for "all areas" and is selected whenever
                // selectedArea is null. The other chips set the concrete value.
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item {
                        FilterChip(
                            label = "地区",
                            selected = selectedArea == null,
                            onClick = { selectedArea = null },
                        )
                    }
                    itemsIndexed(source.categoryAreas) { _, (label, value) ->
                        FilterChip(
                            label = label,
                            selected = value == selectedArea,
                            onClick = { selectedArea = value },
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))

                // The language row appears only when the source lists languages. Its leading chip
                // clears the selection back to null.
                if (source.categoryLanguages.isNotEmpty()) {
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        item {
                            FilterChip(
                                label = "语言",
                                selected = selectedLanguage == null,
                                onClick = { selectedLanguage = null },
                            )
                        }
                        itemsIndexed(source.categoryLanguages) { _, (label, value) ->
                            FilterChip(
                                label = label,
                                selected = value == selectedLanguage,
                                onClick = { selectedLanguage = value },
                            )
                        }
                    }
                }
                // This spacer is placed even when the language row is absent, so the gap before
                // the tag row stays the same.
                Spacer(Modifier.height(4.dp))

                LazyRow(
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item {
                        FilterChip(
                            label = "标签",
                            selected = selectedTags.isEmpty(),
                            onClick = { selectedTags = emptySet() },
                        )
                    }
                    // Tags are multi-select. add returns false when the tag is already present, so
                    // the same tap removes it. From {A}, tapping A gives {} and tapping B gives
                    // {A, B}. The "标签" chip clears the whole set.
                    itemsIndexed(source.categoryTags) { _, tag ->
                        FilterChip(
                            label = tag,
                            selected = selectedTags.contains(tag),
                            onClick = {
                                val next = selectedTags.toMutableSet()
                                if (!next.add(tag)) next.remove(tag)
                                selectedTags = next
                            },
                        )
                    }
                }
            }
        } else {
            // Shown instead of the filter rows when the source has no types, areas or tags.
            Text(
                "当前源未提供分类筛选，以下是推荐列表",
                modifier = Modifier.padding(vertical = 6.dp),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.labelMedium,
            )
        }

        // In the AnimatedContent below, contentKey uses the UiState subclass. A Content state
        // replaced by another Content (for example, after loadMore appends items) updates in place
        // without a crossfade. Only a change of kind, such as Loading to Content, fades.
        Spacer(Modifier.height(10.dp))

        // 列表区：骨架屏 / 空态 / 错误 / 内容
        AnimatedContent(
            targetState = state,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = {
                val easeSpec = tween<Float>(easing = Motion.easing)
                fadeIn(animationSpec = easeSpec) togetherWith fadeOut(animationSpec = easeSpec)
            },
            label = "categoryState",
            contentKey = { it::class },
        ) { target ->
            when (target) {
                is UiState.Loading -> CategorySkeleton()
                is UiState.Empty -> EmptyView(target.message, target.hint, Modifier.fillMaxWidth())
                is UiState.Error -> ErrorView(
                    target.message, target.canRetry,
                    onRetry = { viewModel.retry() },
                    modifier = Modifier.fillMaxWidth(),
                )
                is UiState.Content -> {
                    // Adaptive columns fit as many 132dp-minimum cells as the width allows. With
                    // 300dp available and 12dp spacing, two columns fit (2×132+12 = 276), and
                    // three would need 420.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(minSize = 132.dp),
                        modifier = Modifier.fillMaxSize(),
                        state = gridState,
                        contentPadding = PaddingValues(bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Items are keyed by detailUrl, so each detailUrl must be unique within
                        // the list because lazy grids reject duplicate keys. The key also keeps
                        // each card's state attached to its item across appends.
                        items(target.data.size, key = { target.data[it].detailUrl }) { idx ->
                            AnimeCard(
                                brief = target.data[idx],
                                onClick = { onOpenDetail(target.data[idx]) },
                            )
                        }
                        // The spinner row and the load trigger exist only while the view model
                        // says more pages remain. When canLoadMore becomes false, both leave the
                        // grid.
                        if (canLoadMore) {
                            // maxLineSpan makes the footer fill a whole row whatever the current
                            // column count is.
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(top = 8.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    CircularProgressIndicator()
                                }
                            }
                            item(
                                key = "load_more_trigger",
                                span = { GridItemSpan(maxLineSpan) },
                                contentType = "load_more_trigger",
                            ) {
                                // The trigger item enters composition only when the grid lays it
                                // out near the viewport, so this effect runs loadMore each time the
                                // end of the list comes into view, and again after each append
                                // while it stays in view. It is removed once canLoadMore turns
                                // false.
                                LaunchedEffect(target.data.size) { viewModel.loadMore() }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The title's color and weight switch at once on selection. Only the underline width is animated.
 */
@Composable
private fun CategoryTab(title: String, selected: Boolean, onClick: () -> Unit) {
    // 选中下划线：以中心为原点横向缩放展开 / 收起
    val scale by animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = tween(Motion.ms(Motion.NORMAL), easing = Motion.easing),
        label = "tabUnderlineScale",
    )
    // clickable comes before padding, so the padded area around the title is also tappable.
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            title,
            modifier = Modifier.padding(bottom = 6.dp),
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.labelLarge,
        )
        // The underline is a fixed 24dp bar scaled horizontally from its center. At scale 0.5 it
        // draws 12dp, centered, and at 0 it is invisible but still takes its 3dp of height.
        Box(
            modifier = Modifier
                .width(24.dp)
                .height(3.dp)
                .graphicsLayer {
                    scaleX = scale
                    transformOrigin = TransformOrigin(0.5f, 0.5f)
                }
                .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(2.dp)),
        )
    }
}

/**
 * The background and text colors animate separately toward their selected or unselected targets.
 * The font weight changes immediately.
 */
@Composable
private fun FilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // 选中状态切换做颜色平滑过渡
    val bg by animateColorAsState(
        targetValue = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
        animationSpec = tween(Motion.ms(Motion.QUICK), easing = Motion.easing), label = "chipBg",
    )
    val fg by animateColorAsState(
        targetValue = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
        animationSpec = tween(Motion.ms(Motion.QUICK), easing = Motion.easing), label = "chipFg",
    )
    // Clipping before background and clickable confines both the fill and the touch ripple to the
    // rounded shape. The padding after clickable keeps the whole chip tappable.
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = fg,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Uses the same adaptive 132dp columns and 12dp spacing as the content grid, so the placeholders
 * line up with where the cards will appear.
 */
@Composable
private fun CategorySkeleton() {
    val brush = rememberSkeletonBrush()
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 132.dp),
        modifier = Modifier.fillMaxWidth().skeletonPulse(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A fixed eight placeholders are shown, whatever the screen size.
        items(8) {
            Column(Modifier.padding(6.dp)) {
                // The cover placeholder uses a 3:4 aspect ratio, so its height follows the cell
                // width minus the 6dp padding on each side.
                Box(Modifier.fillMaxWidth().aspectRatio(3f / 4f)
                    .clip(RoundedCornerShape(8.dp)).background(brush))
                Spacer(Modifier.height(6.dp))
                // The title bar spans 85% of the cell width and is drawn with the same shared
                // brush as the cover.
                Box(Modifier.fillMaxWidth(0.85f).height(12.dp)
                    .clip(RoundedCornerShape(4.dp)).background(brush))
            }
        }
    }
}
