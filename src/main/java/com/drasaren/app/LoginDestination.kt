/*
 * Renders the login screen for a navigation entry and passes the shared NavHostController to the
 * action object used as its OTP-requested callback. The entry's arguments are not read.
 */
package com.drasaren.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.drasaren.app.presentation.screens.auth.LoginScreen

internal class LoginDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        LoginScreen(
            onOtpRequested = LoginNavigationAction(navController),
        )
    }
}
