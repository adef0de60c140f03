/*
 * Modal bottom sheet that asks the user to confirm leaving the app, with a title, message and
 * primary label supplied by the caller. It opens nothing itself: onContinue goes straight to the
 * primary button, and Annuler, swiping down or tapping outside all call onDismiss. The sheet stays
 * on screen until the caller stops composing it.
 */
package com.drasaren.app.presentation.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasaren.app.presentation.theme.DrasarenColors

/** Confirmation avant d'ouvrir une page dans le navigateur. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LeaveAppSheet(
    title: String,
    message: String,
    onContinue: () -> Unit,
    onDismiss: () -> Unit,
    primaryLabel: String = "Continuer",
) {
    // Dismissing by dragging the sheet down or tapping outside it calls the same onDismiss as
    // Annuler.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = DrasarenColors.surface) {
        // Extra bottom padding keeps the buttons clear of the sheet's lower edge.
        Column(Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 32.dp)) {
            Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(message, color = DrasarenColors.textMuted, fontSize = 14.sp)
            Spacer(Modifier.height(24.dp))
            // Tapping does not close the sheet; onContinue must hide it if that is wanted.
            Button(
                onClick = onContinue,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = DrasarenColors.brandRed),
            ) { Text(primaryLabel, color = Color.White, fontWeight = FontWeight.SemiBold) }
            TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                Text("Annuler", color = DrasarenColors.textMuted)
            }
        }
    }
}
