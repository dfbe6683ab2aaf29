/*
 * Holds one anime's title, detail link, and an optional cover, badge and source id.
 */
package com.demo.animeplayer.data.model

data class AnimeBrief(
    val title: String,
    val detailUrl: String,
    val coverUrl: String?,
    val badge: String? = null,
    val sourceId: String? = null,
)
