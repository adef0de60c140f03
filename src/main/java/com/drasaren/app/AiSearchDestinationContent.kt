package com.drasaren.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.drasaren.app.presentation.AppShellViewModel
import com.drasaren.app.presentation.screens.search.AiSearchScreen

/** Content of the AI search destination in the app's navigation graph. */
internal class AiSearchDestinationContent(
    private val shellViewModel: AppShellViewModel,
    private val navController: NavHostController,
    private val favoriteKeysState: State<Set<String>>,
) {
    /**
     * Only the favorite keys are read from state here, so only their changes recompose this
     * screen.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Back pops this search entry back to home; home is pushed only when it is not on the back
        // stack (an offline start on downloads).
        AiSearchScreen(
            onBack = { navController.navigate("home") { popUpTo("home"); launchSingleTop = true } },
            onNavigate = { route -> navController.navigate(route) },
            favoriteKeys = favoriteKeysState.value,
            onToggleFavorite = { content ->
                shellViewModel.toggleFavorite(content)
            },
        )
    }
}
