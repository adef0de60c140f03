package com.drasaren.app

import androidx.navigation.NavHostController

/** Leaves the profile choice for home, with the back stack cleared. */
internal class ProfilesBackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate("home") { popUpTo(0, PopUpToInclusive) }
    }
}
