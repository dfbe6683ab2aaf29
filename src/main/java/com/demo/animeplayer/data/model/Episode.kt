/*
 * Names one episode and its play link; group stays null unless given.
 */
package com.demo.animeplayer.data.model

data class Episode(
    val name: String,
    val playUrl: String,
    val group: String? = null,
)
