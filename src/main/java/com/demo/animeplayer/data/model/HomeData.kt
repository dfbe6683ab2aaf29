/*
 * Holds two AnimeBrief lists, the banner entries and the ordinary items.
 */
package com.demo.animeplayer.data.model

data class HomeData(
    val banner: List<AnimeBrief>,
    val items: List<AnimeBrief>,
)
