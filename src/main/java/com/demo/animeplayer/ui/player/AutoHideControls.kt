/*
 * Waits 3000 ms, then hides the controls unless the coroutine is cancelled first.
 */
package com.demo.animeplayer.ui.player

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun autoHideControls(controlsVisible: MutableState<Boolean>) {
    delay(3000)
    controlsVisible.value = false
}
