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
import com.drasaren.app.presentation.screens.search.SearchScreen

/** Content of the search destination in the app's navigation graph. */
internal class SearchDestinationContent(
    private val shellViewModel: AppShellViewModel,
    private val profileState: State<Profile?>,
    private val favoriteKeysState: State<Set<String>>,
    private val drawerOpenState: MutableState<Boolean>,
    private val navController: NavHostController,
) {
    /**
     * Reading the profile and favorites State values here makes the search screen recompose
     * whenever either changes.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Back pops this search entry back to home; home is pushed only when it is not on the back
        // stack (an offline start on downloads).
        SearchScreen(
            profile = profileState.value,
            favoriteKeys = favoriteKeysState.value,
            onOpenDrawer = remember { { drawerOpenState.value = true } },
            onNavigate = { route -> navController.navigate(route) },
            onToggleFavorite = { content ->
                shellViewModel.toggleFavorite(content)
            },
            onBack = { navController.navigate("home") { popUpTo("home"); launchSingleTop = true } },
        )
    }
}
