/*
 * Renders the offline detail screen for one navigation entry. Its "type" and "id" arguments go
 * with the NavHostController to the play action, while the back action gets only the controller.
 */
package com.drasaren.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.drasaren.app.domain.model.MediaType
import com.drasaren.app.presentation.screens.offline_detail.OfflineDetailScreen
import com.drasaren.app.presentation.screens.offline_detail.OfflineDetailViewModel

internal class OfflineDetailDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val mediaType = MediaType.from(entry.arguments?.getString("type"))
        // An absent or non-numeric id such as "12a" becomes 0 instead of failing; "12" yields 12.
        val id = entry.arguments?.getString("id")?.toIntOrNull() ?: 0
        OfflineDetailScreen(
            onBack = OfflineDetailBackAction(navController),
            onPlay = OfflineDetailProgressAction(navController, mediaType, id),
            // The view model is scoped to this back stack entry.
            viewModel = hiltViewModel<OfflineDetailViewModel>(entry),
        )
    }
}
