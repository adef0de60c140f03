/*
 * Callable that opens the "login" route and clears the back stack through LoginNavOptions.
 */
package com.drasaren.app

import androidx.navigation.NavHostController

internal class NavigateToLogin(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigate("login", LoginNavOptions)
    }
}
