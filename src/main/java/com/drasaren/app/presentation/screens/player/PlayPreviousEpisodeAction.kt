/*
 * Adapts the view model's previous-episode call into a plain callback.
 */
package com.drasaren.app.presentation.screens.player

internal class PlayPreviousEpisodeAction(private val viewModel: PlayerViewModel) : () -> Unit {
    override fun invoke() = viewModel.playPreviousEpisode()
}
