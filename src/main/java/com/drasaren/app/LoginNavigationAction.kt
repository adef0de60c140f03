package com.drasaren.app

import androidx.navigation.NavHostController

/** Code sent: moves on to entering the code. */
internal class LoginNavigationAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate("otp")
    }
}
