/*
 * Callback that shows the about view by setting its shared flag true.
 */
package com.demo.animeplayer.ui.mine

import androidx.compose.runtime.MutableState

internal class ShowAboutAction(private val showAbout: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showAbout.value = true
    }
}
