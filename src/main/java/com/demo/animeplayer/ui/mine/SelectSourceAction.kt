/*
 * Callback that makes the captured source the selected one by handing its id to SourceRegistry.
 */
package com.demo.animeplayer.ui.mine

import com.demo.animeplayer.data.source.AnimeSource
import com.demo.animeplayer.data.source.SourceRegistry

internal class SelectSourceAction(private val source: AnimeSource) : () -> Unit {
    override fun invoke() {
        SourceRegistry.select(source.id)
    }
}
