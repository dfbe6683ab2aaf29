package com.demo.animeplayer.ui.player

/**
 * This callback passes the chosen episode index straight to the view model.
 */
private class SwitchEpisodeAction(
    private val viewModel: PlayerViewModel
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.switchEpisode(index)
    }
}
