package com.drasaren.app

import androidx.navigation.NavHostController

/** Retour de l'écran du code vers la saisie de l'e-mail. */
internal class OtpBackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
