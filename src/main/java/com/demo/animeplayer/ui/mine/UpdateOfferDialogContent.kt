/*
 * Shows an in-app update offer and walks it through four phases: Confirm, Downloading, Ready and
 * Failed. The caller owns every piece of state, including the phase, progress fraction, downloaded
 * file and error text; this composable only reads and writes them, so they outlive each
 * recomposition. Pressing update starts a coroutine in the given scope that calls
 * AppUpdater.download, which streams progress into the shared state, and then moves the phase to
 * Ready or Failed. Install in the Ready phase uses the file that the download stored.
 */
package com.demo.animeplayer.ui.mine

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.demo.animeplayer.core.update.AppUpdater
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun UpdateOfferDialogContent(
    info: AppUpdater.UpdateInfo,
    phase: MutableState<OfferPhase>,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    context: Context,
    progress: MutableState<Float>,
    apkFile: MutableState<File?>,
    errorMessage: MutableState<String?>
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The header always shows the offered version, whatever the phase.
        Text(
            "发现新版本 v${info.versionName}",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(10.dp))
        // ifBlank swaps in fallback text when the changelog is empty or whitespace only.
        Text(
            info.changelog.ifBlank { "性能优化与问题修复。" },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(18.dp))

        // Each branch reads phase.value, so assigning a new phase recomposes the dialog into that
        // branch.
        when (phase.value) {
            OfferPhase.Confirm -> {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f)
                    ) { Text("稍后再说") }
                    // The state is reset before launching, so a stale error or the last progress
                    // fraction never shows in the Downloading row.
                    Button(
                        onClick = {
                            phase.value = OfferPhase.Downloading; progress.value = 0f; errorMessage.value = null
                            scope.launch {
                                // Any exception but cancellation becomes a null file, with its
                                // message kept for the Failed row.
                                val file = runCatching {
                                    AppUpdater.download(context, info) { progress.value = it }
                                }.getOrElse {
                                    // Rethrowing cancellation skips the two assignments below, so
                                    // a cancelled download leaves the phase at Downloading instead
                                    // of showing Failed.
                                    if (it is CancellationException) throw it
                                    errorMessage.value = it.message ?: "下载失败"; null
                                }
                                apkFile.value = file
                                // Ready is reached only with a non-null apkFile, which is what the
                                // Ready button relies on.
                                if (file != null) phase.value = OfferPhase.Ready else phase.value = OfferPhase.Failed
                            }
                        },
                        modifier = Modifier.weight(1f)
                    ) { Text("立即更新") }
                }
            }
            OfferPhase.Downloading -> {
                // remember keeps one reader instance across recompositions, so the indicator is
                // not handed a new progress source on every frame.
                LinearProgressIndicator(
                    progress = remember { UpdateOfferProgressReader(progress) },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                // Reading progress.value here recomposes the label on each callback; toInt
                // truncates, so a progress of 0.456 shows as 45%.
                Text(
                    "正在下载 ${(progress.value * 100).toInt()}%…",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            OfferPhase.Ready -> {
                Button(
                    onClick = {
                        apkFile.value?.let { AppUpdater.install(context, it) }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("安装更新") }
            }
            OfferPhase.Failed -> {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        errorMessage.value ?: "下载失败",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.weight(1f)
                    )
                    // Failed offers only dismissal; there is no retry path back to Downloading in
                    // this code.
                    OutlinedButton(onClick = onDismiss) { Text("关闭") }
                }
            }
        }
    }
}
