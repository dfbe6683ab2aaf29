/*
 * Each call creates a new Boolean state, starting at false, for the episode sheet's visibility; it
 * matches remember's initializer type.
 */
package com.demo.animeplayer.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShowEpisodeSheetStateInit : () -> MutableState<Boolean> {
    override operator fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
