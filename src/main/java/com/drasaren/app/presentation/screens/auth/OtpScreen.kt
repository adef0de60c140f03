/*
 * Code step of sign-in, mirroring LoginScreen. Keystrokes go to OtpViewModel.onCodeChange and the
 * button calls verify. When verified becomes true, the effect clears it with onNavigated before
 * calling onVerified, so navigation fires once. The subtitle shows the email the view model read
 * when it was created.
 */
package com.drasaren.app.presentation.screens.auth

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drasaren.app.presentation.theme.DrasarenColors

/** Connexion par code : saisie du code reçu par e-mail. */
@Composable
fun OtpScreen(
    onVerified: () -> Unit,
    onBack: () -> Unit,
    viewModel: OtpViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()

    LaunchedEffect(state.verified) {
        if (state.verified) {
            viewModel.onNavigated()
            onVerified()
        }
    }

    AuthColumn(
        title = "Vérification",
        subtitle = "Saisissez le code envoyé à ${state.email}.",
    ) {
        // The numeric keypad is only a hint; onCodeChange still drops any non-digit that gets
        // through.
        DrasarenField(
            value = state.code,
            onValueChange = viewModel::onCodeChange,
            label = "Code reçu par e-mail",
            keyboardType = KeyboardType.NumberPassword,
        )
        state.error?.let { Text(it, color = DrasarenColors.warningText, fontSize = 13.sp) }
        PrimaryButton("Valider", state.loading, viewModel::verify)
        // Going back is left entirely to the caller; the view model's state is not touched.
        TextButton(onClick = onBack) { Text("Retour", color = DrasarenColors.textMuted) }
    }
}
