package com.drasaren.app

import androidx.navigation.NavHostController

/** Retour depuis les résultats de recherche. */
internal class ResultsSearchBackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
