/*
 * Pairs a data source's id and name with that source's search status, which is pending, done or
 * failed.
 */
package com.demo.animeplayer.ui.search

import com.demo.animeplayer.data.model.AnimeBrief

/**
 * 单数据源搜索结果：按数据源分组展示。
 */
data class SourceSearchGroup(
    val sourceId: String,
    val sourceName: String,
    val status: Status,
) {
    /**
     * Sealed, so a when over these three states needs no else branch.
     */
    sealed interface Status {
        data object Pending : Status
        data class Done(val items: List<AnimeBrief>) : Status
        data class Failed(val message: String) : Status
    }
}
