/*
 * Adapts an index callback to PlayerViewModel.switchEpisode and passes the index through
 * unchanged.
 */
package com.demo.animeplayer.ui.player

internal class SwitchEpisodeAction(
    private val viewModel: PlayerViewModel
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.switchEpisode(index)
    }
}
