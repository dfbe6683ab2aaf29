/*
 * Zero-argument getter that returns the current value of shared progress state.
 */
package com.demo.animeplayer.ui.mine

import androidx.compose.runtime.MutableState

class UpdateOfferProgressReader(private val progress: MutableState<Float>) : () -> Float {
    override fun invoke(): Float = progress.value
}
