/*
 * Renders the partners screen for a navigation entry, wiring in a back action built from the
 * shared NavHostController. The entry's arguments are not read.
 */
package com.drasaren.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.drasaren.app.presentation.screens.partners.PartnersScreen

internal class PartnersDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        PartnersScreen(
            onBack = PartnersBackAction(navController),
        )
    }
}
