/*
 * Renders the search results screen for a navigation entry and gives the shared NavHostController
 * to both its back action and its result-selected action. The entry's arguments are not read here.
 */
package com.drasaren.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.drasaren.app.presentation.screens.results.ResultsSearchScreen

internal class ResultsSearchDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        ResultsSearchScreen(
            onBack = ResultsSearchBackAction(navController),
            onResultSelected = ResultsSearchItemAction(navController),
        )
    }
}
