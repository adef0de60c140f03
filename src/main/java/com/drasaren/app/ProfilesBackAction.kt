package com.drasaren.app

import androidx.navigation.NavHostController

/** Quitte le choix du profil vers l'accueil, pile vidée. */
internal class ProfilesBackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate("home") { popUpTo(0, PopUpToInclusive) }
    }
}
