/*
 * Renders the settings screen as a navigation destination. It opens links through the supplied
 * UriHandler and routes the partners and profile-switch taps to fixed routes.
 */
package com.drasaren.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.UriHandler
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.drasaren.app.domain.model.Profile
import com.drasaren.app.presentation.screens.settings.SettingsScreen

/** Content of the settings destination in the app's navigation graph. */
internal class SettingsDestinationContent(
    private val uriHandler: UriHandler,
    private val profileState: State<Profile?>,
    private val drawerOpenState: MutableState<Boolean>,
    private val navController: NavHostController,
) {
    /**
     * Profile state is read on each composition, so a profile change redraws the settings screen
     * with the new value.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // runCatching swallows any exception thrown by openUri, such as when no app can handle the
        // link, so a bad URL does not crash the screen. A profile tap opens the drawer, while
        // switching profiles navigates to "profiles".
        SettingsScreen(
            profile = profileState.value,
            onProfileClick = remember { { drawerOpenState.value = true } },
            onOpenUrl = { url -> runCatching { uriHandler.openUri(url) } },
            onPartnersClick = { navController.navigate("partners") },
            onSwitchProfile = { navController.navigate("profiles") },
        )
    }
}
