/*
 * Renders the OTP screen for a navigation entry. The verified callback receives both the shell
 * view model and the NavHostController, while the back callback receives only the controller.
 * Entry arguments are unused.
 */
package com.drasaren.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.drasaren.app.presentation.AppShellViewModel
import com.drasaren.app.presentation.screens.auth.OtpScreen

internal class OtpDestination(
    private val shellViewModel: AppShellViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        OtpScreen(
            onVerified = OtpVerifiedAction(shellViewModel, navController),
            onBack = OtpBackAction(navController),
        )
    }
}
