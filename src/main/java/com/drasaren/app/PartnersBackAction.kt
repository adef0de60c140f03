package com.drasaren.app

import androidx.navigation.NavHostController

/** Retour depuis l'écran partenaires. */
internal class PartnersBackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
