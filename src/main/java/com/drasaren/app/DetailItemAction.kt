package com.drasaren.app

import androidx.navigation.NavHostController
import com.drasaren.app.domain.model.MediaItem

/** Ouvre la fiche d'un titre similaire. */
internal class DetailItemAction(private val navController: NavHostController) : (MediaItem) -> Unit {
    override fun invoke(item: MediaItem) {
        navController.navigate("detail/${item.mediaType.value}/${item.id}")
    }
}
