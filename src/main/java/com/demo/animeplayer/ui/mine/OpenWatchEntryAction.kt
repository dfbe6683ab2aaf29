/*
 * Callback that rebuilds an AnimeBrief from a saved watch entry, keeping its source id, and hands
 * it to onOpenDetail.
 */
package com.demo.animeplayer.ui.mine

import com.demo.animeplayer.data.model.AnimeBrief
import com.demo.animeplayer.data.repo.AppPrefs

internal class OpenWatchEntryAction(
    private val onOpenDetail: (AnimeBrief) -> Unit,
    private val entry: AppPrefs.WatchEntry
) : () -> Unit {
    override fun invoke() {
        onOpenDetail(AnimeBrief(entry.title, entry.detailUrl, entry.coverUrl, sourceId = entry.sourceId))
    }
}
