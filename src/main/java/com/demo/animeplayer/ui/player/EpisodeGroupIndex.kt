/*
 * Maps an index to its block of three by integer division: 0 to 2 give 0, and 7 gives 2.
 */
package com.demo.animeplayer.ui.player

private object EpisodeGroupIndex : (Int) -> Int {
    override operator fun invoke(it: Int): Int {
        return it / 3
    }
}
