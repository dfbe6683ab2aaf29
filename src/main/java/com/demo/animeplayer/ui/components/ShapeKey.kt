/*
 * Holds one loader keyframe: lobe count, roundness and horizontal stretch.
 */
package com.demo.animeplayer.ui.components

internal data class ShapeKey(
    val vertices: Float,
    val roundness: Float,
    val stretch: Float,
)
