/*
 * Turns a playback request on the detail screen into a player route that carries the title's fixed
 * type and id.
 */
package com.drasaren.app

import androidx.navigation.NavHostController
import com.drasaren.app.domain.model.MediaType

/** Starts playback at (season, episode, start position in seconds). */
internal class DetailProgressAction(
    private val navController: NavHostController,
    private val type: MediaType,
    private val id: Int,
) : (Int, Int, Int) -> Unit {
    override fun invoke(season: Int, episode: Int, startSeconds: Int) {
        // Season 2, episode 3 at 90 seconds gives player/<type value>/<id>/2/3/90.
        navController.navigate("player/${type.value}/$id/$season/$episode/$startSeconds")
    }
}
