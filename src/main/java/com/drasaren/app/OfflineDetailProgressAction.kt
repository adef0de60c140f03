package com.drasaren.app

import androidx.navigation.NavHostController
import com.drasaren.app.domain.model.MediaType

/** Lance la lecture hors ligne (saison, épisode) depuis le début. */
internal class OfflineDetailProgressAction(
    private val navController: NavHostController,
    private val type: MediaType,
    private val id: Int,
) : (Int, Int) -> Unit {
    override fun invoke(season: Int, episode: Int) {
        navController.navigate("player/${type.value}/$id/$season/$episode/0")
    }
}
