/*
 * Renders the downloads screen as a navigation destination and turns its callbacks into drawer
 * changes or navigation. The profile and drawer-open states come from the constructor, so each
 * call reads the current values held by the caller.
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
import com.drasaren.app.presentation.screens.downloads.DownloadsScreen

/** Content of the downloads destination in the app's navigation graph. */
internal class DownloadsDestinationContent(
    private val profileState: State<Profile?>,
    private val drawerOpenState: MutableState<Boolean>,
    private val navController: NavHostController,
) {
    /**
     * The drawer lambda is remembered so the screen gets the same instance on every recomposition.
     * Play builds a player route from type and id with three fixed trailing segments, so type
     * value x and id 7 give player/x/7/1/1/0.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The player finds the downloaded file itself from type and id.
        DownloadsScreen(
            profile = profileState.value,
            onOpenDrawer = remember { { drawerOpenState.value = true } },
            onPlay = { type, id -> navController.navigate("player/${type.value}/$id/1/1/0") },
            onNavigate = { route -> navController.navigate(route) },
        )
    }
}
