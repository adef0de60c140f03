/*
 * Renders the home screen as a navigation destination, feeding it the current profile and favorite
 * keys. Favorite toggles go to the shell view model, and the updated keys come back through
 * favoriteKeysState on the next composition. Search, drawer and other taps become navigation calls
 * or a drawer state change.
 */
package com.drasaren.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.drasaren.app.domain.model.Profile
import com.drasaren.app.presentation.AppShellViewModel
import com.drasaren.app.presentation.screens.home.HomeScreen

/** Content of the home destination in the app's navigation graph. */
internal class HomeDestinationContent(
    private val shellViewModel: AppShellViewModel,
    private val profileState: State<Profile?>,
    private val favoriteKeysState: State<Set<String>>,
    private val navController: NavHostController,
    private val drawerOpenState: MutableState<Boolean>,
) {
    /**
     * The scope and back stack entry are not read; the screen's inputs come only from the
     * constructor states.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Search always pushes the fixed "search" route, while onNavigate passes through whatever
        // route the screen builds.
        HomeScreen(
            profile = profileState.value,
            favoriteKeys = favoriteKeysState.value,
            onSearch = { navController.navigate("search") },
            onOpenDrawer = remember { { drawerOpenState.value = true } },
            onNavigate = { route -> navController.navigate(route) },
            onToggleFavorite = { content ->
                shellViewModel.toggleFavorite(content)
            },
        )
    }
}
