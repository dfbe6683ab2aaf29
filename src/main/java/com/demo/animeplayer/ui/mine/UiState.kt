/*
 * Closed set of UI states; only Error carries data, a message to show.
 */
package com.demo.animeplayer.ui.mine

internal sealed interface UiState {
    data object Idle : UiState

    data object Checking : UiState

    data object Available : UiState

    data object Latest : UiState

    data class Error(
        val message: String
    ) : UiState
}
