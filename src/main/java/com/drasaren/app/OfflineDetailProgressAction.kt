/*
 * Builds the player route for a downloaded title, always with a start position of zero.
 */
package com.drasaren.app

import androidx.navigation.NavHostController
import com.drasaren.app.domain.model.MediaType

/** Starts offline playback of (season, episode) from the beginning. */
internal class OfflineDetailProgressAction(
    private val navController: NavHostController,
    private val type: MediaType,
    private val id: Int,
) : (Int, Int) -> Unit {
    override fun invoke(season: Int, episode: Int) {
        // Season 1, episode 4 gives player/<type value>/<id>/1/4/0.
        navController.navigate("player/${type.value}/$id/$season/$episode/0")
    }
}
