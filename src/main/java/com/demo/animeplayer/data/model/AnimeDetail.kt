/*
 * Wraps an AnimeBrief with intro text, its episode list and an optional hot value.
 */
package com.demo.animeplayer.data.model

data class AnimeDetail(
    val brief: AnimeBrief,
    val intro: String,
    val episodes: List<Episode>,
    val hot: String? = null,
)
