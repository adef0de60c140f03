/*
 * Renders the player screen for a navigation entry and gives the shared NavHostController to both
 * its back action and its related-item action. No entry arguments are read here.
 */
package com.drasaren.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.drasaren.app.presentation.screens.player.PlayerScreen

internal class PlayerDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        PlayerScreen(
            onBack = PlayerBackAction(navController),
            onRelatedSelected = PlayerItemAction(navController),
        )
    }
}
