package com.drasaren.app

import androidx.navigation.NavHostController
import com.drasaren.app.presentation.AppShellViewModel

/** Code vérifié : recharge le compte, puis choix du profil sans retour possible vers la connexion. */
internal class OtpVerifiedAction(
    private val shellViewModel: AppShellViewModel,
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        shellViewModel.refreshAccount()
        navController.navigate("profiles") { popUpTo(0, PopUpToInclusive) }
    }
}
