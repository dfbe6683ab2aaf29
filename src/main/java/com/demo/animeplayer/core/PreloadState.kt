package com.demo.animeplayer.core

/**
 * Preload progress, which goes from Idle to Loading to Done after one start.
 */
sealed interface PreloadState {
    data object Idle : PreloadState
    data object Loading : PreloadState
    data object Done : PreloadState
}
