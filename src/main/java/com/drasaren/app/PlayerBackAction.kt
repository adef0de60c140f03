/*
 * Returns from the player by popping its entry off the back stack.
 */
package com.drasaren.app

import androidx.navigation.NavHostController

/** Leaves the player. */
internal class PlayerBackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
