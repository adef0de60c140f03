package com.drasaren.app

import androidx.navigation.NavHostController

/** Retour depuis la fiche d'un titre. */
internal class DetailBackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
