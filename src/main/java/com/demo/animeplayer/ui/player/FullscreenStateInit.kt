/*
 * Each call creates a new observable Boolean state that starts at false. Its () -> MutableState
 * shape matches a remember initializer.
 */
package com.demo.animeplayer.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object FullscreenStateInit : () -> MutableState<Boolean> {
    override operator fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
