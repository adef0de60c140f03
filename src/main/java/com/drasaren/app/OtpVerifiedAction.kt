package com.drasaren.app

import androidx.navigation.NavHostController
import com.drasaren.app.presentation.AppShellViewModel

/** Code verified: reloads the account, then opens the profile choice with no way back to sign-in. */
internal class OtpVerifiedAction(
    private val shellViewModel: AppShellViewModel,
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        shellViewModel.refreshAccount()
        navController.navigate("profiles") { popUpTo(0, PopUpToInclusive) }
    }
}
