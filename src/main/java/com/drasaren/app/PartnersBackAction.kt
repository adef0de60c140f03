/*
 * Pops the top back-stack entry when the partners screen asks to go back.
 */
package com.drasaren.app

import androidx.navigation.NavHostController

/** Back from the partners screen. */
internal class PartnersBackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
