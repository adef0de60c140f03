/*
 * Adapts the view model's next-episode call into a plain callback.
 */
package com.drasaren.app.presentation.screens.player

internal class PlayNextEpisodeAction(private val viewModel: PlayerViewModel) : () -> Unit {
    override fun invoke() = viewModel.playNextEpisode()
}
