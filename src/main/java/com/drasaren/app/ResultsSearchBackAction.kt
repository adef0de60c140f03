/*
 * Pops the search results entry so the previous back-stack entry shows again.
 */
package com.drasaren.app

import androidx.navigation.NavHostController

/** Back from the search results. */
internal class ResultsSearchBackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
