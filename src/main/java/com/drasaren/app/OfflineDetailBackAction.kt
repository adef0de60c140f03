/*
 * Pops the current back-stack entry when the offline detail screen asks to go back.
 */
package com.drasaren.app

import androidx.navigation.NavHostController

/** Back from the offline detail. */
internal class OfflineDetailBackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
