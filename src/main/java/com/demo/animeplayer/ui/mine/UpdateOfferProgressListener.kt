/*
 * Progress callback that writes each reported value into shared Compose state.
 */
package com.demo.animeplayer.ui.mine

import androidx.compose.runtime.MutableState

class UpdateOfferProgressListener(private val progress: MutableState<Float>) : (Float) -> Unit {
    override fun invoke(p: Float) {
        progress.value = p
    }
}
