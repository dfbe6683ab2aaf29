/*
 * Callback that wipes saved watch history, then updates two Compose states.
 */
package com.demo.animeplayer.ui.mine

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.demo.animeplayer.data.repo.AppPrefs

internal class ClearHistoryAction(
    private val historyVersionState: MutableIntState,
    private val historyClearedState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        AppPrefs.clearHistory()
        // The counter changes on every call, unlike the flag, which stays true on a repeat clear.
        historyVersionState.intValue++
        historyClearedState.value = true
    }
}
