/*
 * Renders the favorites screen as a navigation destination, passing the current profile and
 * mapping its callbacks onto the drawer state and the nav controller.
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
import com.drasaren.app.presentation.screens.favorites.FavoritesScreen

/** Content of the favorites destination in the app's navigation graph. */
internal class FavoritesDestinationContent(
    private val profileState: State<Profile?>,
    private val drawerOpenState: MutableState<Boolean>,
    private val navController: NavHostController,
) {
    /**
     * The scope and back stack entry are accepted only so this matches the signature the other
     * destinations share.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Reading profileState.value here makes this content recompose when the profile changes;
        // the remembered drawer lambda stays the same instance across recompositions.
        FavoritesScreen(
            profile = profileState.value,
            onOpenDrawer = remember { { drawerOpenState.value = true } },
            onNavigate = { route -> navController.navigate(route) },
        )
    }
}
