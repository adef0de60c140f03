package com.drasaren.app

import androidx.navigation.NavHostController

/** Back from the code screen to the e-mail entry. */
internal class OtpBackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
