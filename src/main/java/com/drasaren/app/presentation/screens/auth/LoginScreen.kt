/*
 * Email step of code sign-in. The screen reads LoginViewModel's state, sends each keystroke to
 * onEmailChange and sends the button tap to requestCode. When codeSent becomes true, an effect
 * first clears it through onNavigated and then calls onOtpRequested, so the flag works as a
 * one-shot navigation event. AuthColumn supplies the shared logo, title and subtitle layout that
 * OtpScreen also uses.
 */
package com.drasaren.app.presentation.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drasaren.app.presentation.components.DrasarenLogo
import com.drasaren.app.presentation.theme.DrasarenColors

/** Connexion par code : saisie de l'adresse e-mail. */
@Composable
fun LoginScreen(
    onOtpRequested: () -> Unit,
    viewModel: LoginViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()

    // The effect restarts whenever codeSent changes. Clearing the flag before navigating means
    // that both the restart caused by the reset and a later return to this screen see false and do
    // not navigate again.
    LaunchedEffect(state.codeSent) {
        if (state.codeSent) {
            viewModel.onNavigated()
            onOtpRequested()
        }
    }

    AuthColumn(
        title = "Connexion",
        subtitle = "Saisissez votre adresse e-mail : nous vous enverrons un code de connexion.",
    ) {
        DrasarenField(
            value = state.email,
            onValueChange = viewModel::onEmailChange,
            label = "Adresse e-mail",
            keyboardType = KeyboardType.Email,
        )
        // The error line appears only while state.error is non-null; typing clears it through
        // onEmailChange.
        state.error?.let { Text(it, color = DrasarenColors.warningText, fontSize = 13.sp) }
        PrimaryButton("Recevoir un code", state.loading, viewModel::requestCode)
    }
}

/** Mise en page commune aux écrans de connexion. */
@Composable
internal fun AuthColumn(title: String, subtitle: String, content: @Composable () -> Unit) {
    // spacedBy with CenterVertically puts 16 dp between every child, including those emitted by
    // content, and centres the whole group vertically instead of pushing it to the top.
    Column(
        modifier = Modifier.fillMaxSize().background(DrasarenColors.background).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        DrasarenLogo()
        Spacer(Modifier.height(8.dp))
        Text(title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        Text(subtitle, color = DrasarenColors.textMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
        content()
    }
}
