package com.drasaren.app

import androidx.navigation.NavHostController

/** Quitte le lecteur. */
internal class PlayerBackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
