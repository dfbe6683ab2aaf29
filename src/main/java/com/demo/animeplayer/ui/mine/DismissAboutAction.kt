/*
 * Callback that hides the about view by setting its shared flag false.
 */
package com.demo.animeplayer.ui.mine

import androidx.compose.runtime.MutableState

internal class DismissAboutAction(private val showAbout: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showAbout.value = false
    }
}
