package com.drasaren.app

import androidx.navigation.NavHostController

/** Retour depuis la fiche hors ligne. */
internal class OfflineDetailBackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
