package com.drasaren.app

import androidx.navigation.NavHostController

/** Back from a title's detail. */
internal class DetailBackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
