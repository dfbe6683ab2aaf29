package com.demo.animeplayer.data.model

/** Resolved playable info for a specific episode — what the player needs. */
data class PlayInfo(
    val url: String,
    val referer: String?,
    val headers: Map<String, String> = emptyMap(),
)
