/*
 * Two full-screen blocking overlays share one private Overlay layout: AccessGateOverlay for an
 * account without active access and OfflineOverlay for lost connectivity. Each takes only display
 * values and callbacks, and the caller decides when to show them and what onAction, onRefresh or
 * onRetry do. The busy flags only relabel and disable the secondary button, so the caller must
 * reset them when its work ends.
 */
package com.drasaren.app.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasaren.app.domain.model.AccessState
import com.drasaren.app.presentation.theme.DrasarenColors

/** Bloque le catalogue tant que l'accès n'est pas actif. */
@Composable
fun AccessGateOverlay(
    state: AccessState,
    expiresAt: String?,
    firstName: String?,
    onAction: () -> Unit,
    onRefresh: () -> Unit,
    isRefreshing: Boolean,
) {
    // "2025-01-31T…" devient "31/01/2025" ; une autre forme reste telle quelle.
    val date = expiresAt?.take(10)?.split('-')?.takeIf { it.size == 3 }?.reversed()?.joinToString("/") ?: expiresAt
    // Only EXPIRED gets the renewal wording, and every other state shows the no-subscription text.
    // A null expiresAt leaves date null, so the expired message drops its date.
    val message = if (state == AccessState.EXPIRED) {
        if (date != null) "Votre abonnement a expiré le $date. Renouvelez-le pour continuer à regarder."
        else "Votre abonnement a expiré. Renouvelez-le pour continuer à regarder."
    } else {
        "Vous n'avez pas encore d'abonnement. Choisissez une formule pour accéder au catalogue."
    }
    Overlay {
        // The null check keeps the greeting from printing the word null when no first name is
        // known.
        Text(
            if (firstName != null) "Bonjour $firstName," else "Bonjour,",
            color = DrasarenColors.textMuted,
            fontSize = 16.sp,
        )
        // The title follows the same EXPIRED test as the message, so the two always agree.
        Text(
            if (state == AccessState.EXPIRED) "Abonnement expiré" else "Aucun abonnement actif",
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(message, color = DrasarenColors.textMuted, fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        // The label is the shared AccessGateContents lambda, whose RowScope receiver matches
        // Button's content slot.
        Button(
            onClick = onAction,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = DrasarenColors.brandRed),
            content = AccessGateContents.subscriptionsLabel,
        )
        // Disabled while refreshing, so a second tap cannot start another onRefresh before the
        // caller clears isRefreshing.
        TextButton(onClick = onRefresh, enabled = !isRefreshing) {
            Text(if (isRefreshing) "Actualisation…" else "Actualiser", color = DrasarenColors.textMuted)
        }
    }
}

/** Affiché hors connexion, sauf sur les écrans utilisables hors ligne. */
@Composable
fun OfflineOverlay(onAction: () -> Unit, onRetry: () -> Unit, isRetrying: Boolean) {
    Overlay {
        Text("Vous êtes hors ligne", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(
            "Vérifiez votre connexion Internet. Vos téléchargements restent disponibles.",
            color = DrasarenColors.textMuted,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        // The primary action points to downloads, which the message above says stay available
        // offline; onAction decides where it goes.
        Button(
            onClick = onAction,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = DrasarenColors.brandRed),
            content = AccessGateContents.downloadsLabel,
        )
        // Disabled while retrying, for the same reason as the refresh button.
        TextButton(onClick = onRetry, enabled = !isRetrying) {
            Text(if (isRetrying) "Connexion…" else "Réessayer", color = DrasarenColors.textMuted)
        }
    }
}

/** Fond plein écran qui absorbe les touches de l'écran dessous. */
@Composable
private fun Overlay(content: @Composable ColumnScope.() -> Unit) {
    // pointerInput comes before padding, so the empty tap detector covers the whole screen,
    // padding included. The 0.96 alpha lets the screen below show faintly. spacedBy with
    // CenterVertically centres the stack and puts 12 dp between children.
    Column(
        Modifier.fillMaxSize().background(DrasarenColors.background.copy(alpha = 0.96f))
            .pointerInput(Unit) { detectTapGestures { } }
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}
