package com.drasaren.app

import android.net.Uri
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
    private val profileDelegate: State<Profile>,
    private val drawerOpenDelegate: MutableState<Boolean>,
    private val navController: NavHostController,
) {
    /**
     * Recomposes when the profile state changes, since its value is read here.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Path and title are encoded separately, so "movies/a b.mp4" becomes "movies%2Fa%20b.mp4"
        // and a '/' cannot split the player route into extra segments.
        DownloadsScreen(
            profile = profileDelegate.value,
            onOpenDrawer = remember { { drawerOpenDelegate.value = true } },
            onPlay = { path, title ->
                navController.navigate("player/${Uri.encode(path)}/${Uri.encode(title)}")
            },
            onNavigate = { route -> navController.navigate(route) },
        )
    }
}
