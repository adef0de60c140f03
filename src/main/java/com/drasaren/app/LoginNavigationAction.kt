package com.drasaren.app

import androidx.navigation.NavHostController

/** Code envoyé : passe à la saisie du code. */
internal class LoginNavigationAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate("otp")
    }
}
