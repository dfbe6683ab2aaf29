/*
 * Integer-divides an index by three, so indexes 3 to 5 all land on 1.
 */
package com.demo.animeplayer.ui.player

private object EpisodeGroupPage : (Int) -> Int {
    override operator fun invoke(it: Int): Int {
        return it / 3
    }
}
