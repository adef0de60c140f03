/*
 * Renders the detail screen for one navigation entry. It reads the entry's "type" and "id"
 * arguments and passes them, along with the shared NavHostController, to the action objects that
 * serve as the screen's callbacks.
 */
package com.drasaren.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.drasaren.app.domain.model.MediaType
import com.drasaren.app.presentation.screens.detail.DetailScreen
import com.drasaren.app.presentation.screens.detail.DetailViewModel

internal class DetailDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val mediaType = MediaType.from(entry.arguments?.getString("type"))
        // A missing or non-numeric id such as "abc" falls back to 0, so the screen is still built;
        // "42" yields 42.
        val id = entry.arguments?.getString("id")?.toIntOrNull() ?: 0
        DetailScreen(
            onBack = DetailBackAction(navController),
            onPlay = DetailProgressAction(navController, mediaType, id),
            onRelatedSelected = DetailItemAction(navController),
            // The view model is scoped to this back stack entry.
            viewModel = hiltViewModel<DetailViewModel>(entry),
        )
    }
}
