/*
 * Opens a search result's detail by navigating to a route built from its media type value and id.
 */
package com.drasaren.app

import androidx.navigation.NavHostController
import com.drasaren.app.domain.model.MediaItem

/** Opens the detail of a search result. */
internal class ResultsSearchItemAction(private val navController: NavHostController) : (MediaItem) -> Unit {
    override fun invoke(item: MediaItem) {
        navController.navigate("detail/${item.mediaType.value}/${item.id}")
    }
}
