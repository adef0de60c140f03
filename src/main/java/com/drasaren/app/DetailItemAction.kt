/*
 * Navigates from a detail screen to a similar title's own detail.
 */
package com.drasaren.app

import androidx.navigation.NavHostController
import com.drasaren.app.domain.model.MediaItem

/** Opens the detail of a similar title. */
internal class DetailItemAction(private val navController: NavHostController) : (MediaItem) -> Unit {
    override fun invoke(item: MediaItem) {
        // An item with id 550 gives detail/<type value>/550.
        navController.navigate("detail/${item.mediaType.value}/${item.id}")
    }
}
