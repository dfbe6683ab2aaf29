package com.demo.animeplayer.ui.components

/**
 * Bounds of a cover image, captured at the moment a card is pressed.
 */
data class CoverOrigin(val left: Float, val top: Float, val width: Float, val height: Float)
