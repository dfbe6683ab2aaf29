package com.demo.animeplayer.ui.mine

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.demo.animeplayer.BuildConfig
import com.demo.animeplayer.R
import com.demo.animeplayer.data.model.AnimeBrief
import com.demo.animeplayer.data.repo.AnimeRepository
import com.demo.animeplayer.data.repo.AppPrefs
import com.demo.animeplayer.data.repo.DetailSession
import com.demo.animeplayer.data.source.SourceRegistry
import com.demo.animeplayer.ui.components.AnimeImage
import com.demo.animeplayer.ui.components.FlipCounterText
import com.demo.animeplayer.ui.nav.Routes
import com.demo.animeplayer.ui.nav.safeNavigate

/** 「我的」页：番源选择与订阅刷新、观看记录、缓存、检查更新、关于。 */
@Composable
fun MineScreen(navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sources by SourceRegistry.sources.collectAsState()
    val current by SourceRegistry.current.collectAsState()
    val cacheCount by AnimeRepository.cacheCount.collectAsState()
    val refreshing = remember { mutableStateOf(false) }
    val refreshMessage = remember { mutableStateOf<String?>(null) }
    val historyVersion = remember { mutableIntStateOf(0) }
    val historyCleared = remember { mutableStateOf(false) }
    val history = remember(historyVersion.intValue) { AppPrefs.loadHistory() }
    val cacheCleared = remember { mutableStateOf(false) }
    val showAbout = remember { mutableStateOf(false) }
    // 与其他 tab 一样：先写详情会话，再进入 detail 路由
    val onOpenDetail: (AnimeBrief) -> Unit = { DetailSession.open(it); navController.safeNavigate(Routes.DETAIL) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        item { SectionTitle("番源") }
        items(sources, key = { it.id }) { source ->
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(onClick = SelectSourceAction(source)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = source.id == current.id, onClick = SelectSourceAction(source))
                Column {
                    Text(source.displayName, style = MaterialTheme.typography.bodyLarge)
                    source.description?.let {
                        Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                    }
                }
            }
        }
        item {
            OutlinedButton(
                onClick = RefreshAction(scope, refreshing, refreshMessage),
            ) { RefreshButtonContent(refreshing)(this) }
            refreshMessage.value?.let { Text(it, style = MaterialTheme.typography.labelMedium) }
        }
        item { HorizontalDivider() }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SectionTitle("观看记录", Modifier.weight(1f))
                TextButton(onClick = ClearHistoryAction(historyVersion, historyCleared)) { Text("清空记录") }
            }
            if (history.isEmpty()) {
                Text(
                    if (historyCleared.value) "观看记录已清空" else "暂无观看记录",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.outline,
                )
            }
        }
        items(history, key = { it.detailUrl }) { entry ->
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = OpenWatchEntryAction(onOpenDetail, entry)).padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AnimeImage(entry.coverUrl, Modifier.size(48.dp, 64.dp).clip(RoundedCornerShape(6.dp)), entry.title)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(entry.title, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Medium)
                    val percent = if (entry.durationMs > 0) " · 已看 ${entry.positionMs * 100 / entry.durationMs}%" else ""
                    Text(
                        entry.episodeName + percent,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        item { HorizontalDivider() }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("缓存", style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.width(8.dp))
                FlipCounterText("$cacheCount 项", Modifier.weight(1f))
                if (cacheCleared.value) Text("已清除", style = MaterialTheme.typography.labelMedium)
                TextButton(onClick = CacheClearAction(context, cacheCleared)) { Text("清除缓存") }
            }
        }
        item { UpdateSection() }
        item {
            Text(
                "关于",
                modifier = Modifier.fillMaxWidth().clickable(onClick = ShowAboutAction(showAbout)).padding(vertical = 10.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }

    if (showAbout.value) {
        AlertDialog(
            onDismissRequest = DismissAboutAction(showAbout),
            title = { Text(stringResource(R.string.app_name)) },
            text = { Text("版本 v${BuildConfig.VERSION_NAME}\n聚合 MacCMS 站点的番剧目录与播放器。") },
            confirmButton = { TextButton(onClick = DismissAboutAction(showAbout)) { Text("确定") } },
        )
    }
}

@Composable
private fun SectionTitle(title: String, modifier: Modifier = Modifier) {
    Text(title, modifier = modifier.padding(vertical = 6.dp), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}
