/*
 * Offers an in-app update check as a tappable row and shows a download dialog when a newer version
 * exists. Tapping the row moves a local UiState to Checking and runs AppUpdater.check() in a
 * composition-scoped coroutine. The result moves the state to Available (storing the update info),
 * Latest or Error. Latest and Error return to Idle on their own after a delay. While the state is
 * Available, UpdateOfferDialog is composed; its content gets the dialog's MutableState holders, so
 * changes made there are shared with the dialog.
 */
package com.demo.animeplayer.ui.mine

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.demo.animeplayer.BuildConfig
import com.demo.animeplayer.core.update.AppUpdater
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** "检查更新"行以及新版本下载对话框。 */
@Composable
fun UpdateSection() {
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf<UiState>(UiState.Idle) }
    var info by remember { mutableStateOf<AppUpdater.UpdateInfo?>(null) }
    var installRequested by remember { mutableStateOf(false) }

    // "已是最新"/错误提示几秒后自动复原
    LaunchedEffect(state) {
        // The effect is keyed on state, so any state change cancels a pending delay. If the user
        // starts a new check within the 3000 ms, Checking is not later reset to Idle by the old
        // timer.
        if (state == UiState.Latest || state is UiState.Error) {
            delay(3000); state = UiState.Idle
        }
    }

    Column {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Ignores taps while a check is running, so no second coroutine is launched.
                    if (state == UiState.Checking) return@clickable
                    state = UiState.Checking
                    scope.launch {
                        try {
                            // Any result other than CheckResult.Available is treated as being up
                            // to date.
                            val latest = (AppUpdater.check() as? AppUpdater.CheckResult.Available)?.info
                            if (latest != null) {
                                info = latest
                                state = UiState.Available
                            } else {
                                state = UiState.Latest
                            }
                        } catch (e: Exception) {
                            // Falls back to toString() when the exception has no message, so the
                            // subtitle is never empty because of a null message.
                            state = UiState.Error(e.message ?: e.toString())
                        }
                    }
                }
                .padding(vertical = 6.dp),
        ) {
            if (state == UiState.Checking) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.5.dp)
            } else {
                Icon(Icons.Default.Refresh, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(if (state == UiState.Checking) "正在检查更新…" else "检查更新", style = MaterialTheme.typography.bodyLarge)
                // Only Latest and Error change the subtitle. Idle, Checking and Available all show
                // the current version.
                val sub = when (val s = state) {
                    UiState.Latest -> "已是最新版本 v${BuildConfig.VERSION_NAME}"
                    is UiState.Error -> s.message
                    else -> "当前 v${BuildConfig.VERSION_NAME}"
                }
                Text(
                    text = sub,
                    style = MaterialTheme.typography.labelSmall,
                    color = if (state is UiState.Error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.outline,
                )
            }
        }
    }

    // 有新版本 → 弹出下载更新对话框
    if (state == UiState.Available) {
        // info is assigned before state becomes Available, so it is set here. Dismissing only
        // resets state to Idle and leaves info as it was.
        info?.let { updateInfo ->
            UpdateOfferDialog(info = updateInfo, onDismiss = { state = UiState.Idle })
        }
    }
}

@Composable
fun UpdateOfferDialog(info: AppUpdater.UpdateInfo, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These remember calls have no keys. They keep their values across recompositions but reset
    // each time the dialog leaves composition, so every new offer starts at Confirm with zero
    // progress.
    val phase = remember { mutableStateOf(OfferPhase.Confirm) }
    val progress = remember { mutableStateOf(0f) }
    val apkFile = remember { mutableStateOf<File?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    // 下载进行中不允许点外部关闭
    Dialog(onDismissRequest = {
        if (phase.value != OfferPhase.Downloading) onDismiss()
    }) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.9f),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            // The MutableState objects themselves are passed rather than their values. Writes made
            // in the content therefore update the phase that the dismiss check above reads.
            UpdateOfferDialogContent(info, phase, onDismiss, scope, context, progress, apkFile, error)
        }
    }
}
