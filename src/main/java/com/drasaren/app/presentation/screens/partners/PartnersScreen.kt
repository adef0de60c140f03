package com.drasaren.app.presentation.screens.partners

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drasaren.app.presentation.components.FullScreenLoader
import com.drasaren.app.presentation.screens.auth.DrasarenField
import com.drasaren.app.presentation.screens.auth.PrimaryButton
import com.drasaren.app.presentation.theme.DrasarenColors

/** Demande de partenariat : statut de la demande en cours et formulaire d'envoi. */
@Composable
fun PartnersScreen(
    onBack: () -> Unit,
    viewModel: PartnersViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val form = state.form

    Column(modifier = Modifier.fillMaxSize().background(DrasarenColors.background)) {
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour", tint = Color.White)
            }
            Text("Devenir partenaire", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        if (state.loading) {
            FullScreenLoader()
            return@Column
        }
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            statusLabel(state.status)?.let { label ->
                Text(
                    label,
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(DrasarenColors.surface)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Text(
                "Nom complet, téléphone et plateforme sont obligatoires.",
                color = DrasarenColors.textMuted,
                fontSize = 12.sp,
            )
            DrasarenField(form.fullName, { viewModel.onFormChange(form.copy(fullName = it)) }, "Nom complet")
            DrasarenField(form.phone, { viewModel.onFormChange(form.copy(phone = it)) }, "Téléphone", keyboardType = KeyboardType.Phone)
            DrasarenField(form.country, { viewModel.onFormChange(form.copy(country = it)) }, "Pays")
            DrasarenField(form.platform, { viewModel.onFormChange(form.copy(platform = it)) }, "Plateforme")
            DrasarenField(form.audience, { viewModel.onFormChange(form.copy(audience = it)) }, "Audience")
            DrasarenField(form.message, { viewModel.onFormChange(form.copy(message = it)) }, "Message", singleLine = false)
            state.error?.let { Text(it, color = DrasarenColors.warningText, fontSize = 13.sp) }
            PrimaryButton("Envoyer la demande", state.submitting, viewModel::submit)
        }
    }
}

private fun statusLabel(status: String?): String? = when (status?.uppercase()) {
    "PENDING" -> "Demande en attente"
    "APPROVED" -> "Demande approuvée"
    "REJECTED" -> "Demande refusée"
    else -> null
}
