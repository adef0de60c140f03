/*
 * Dialog that asks for a rating from one to five stars and an optional comment. The caller owns
 * submission: it gets the rating and the trimmed comment through onSubmit. It reports back through
 * RatePromptState, whose submitting, error and success fields drive the button state, the error
 * line and the thank-you view. Back, an outside tap and either text button all go to onDismiss.
 */
package com.drasaren.app.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.drasaren.app.presentation.RatePromptState
import com.drasaren.app.presentation.theme.DrasarenColors

/** Demande de note (1 à 5 étoiles) avec commentaire facultatif. */
@Composable
fun RateAppDialog(state: RatePromptState, onSubmit: (Int, String) -> Unit, onDismiss: () -> Unit) {
    // Saveable, so the choice survives recreation such as rotation. Zero means no star is chosen
    // and keeps the Noter button disabled.
    var rating by rememberSaveable { mutableIntStateOf(0) }
    var comment by rememberSaveable { mutableStateOf("") }
    // A back press or a tap outside the dialog calls onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(DrasarenColors.surface).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // On success the form is replaced by a thank-you line and a close button.
            if (state.success) {
                Text("Merci pour votre avis !", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(16.dp))
                TextButton(onClick = onDismiss) { Text("Fermer", color = DrasarenColors.textMuted) }
            } else {
                Text(
                    "Vous appréciez l'application ?",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                Text("Donnez-nous une note.", color = DrasarenColors.textMuted, fontSize = 14.sp)
                Row {
                    // Tapping star n sets rating to n, and the stars up to rating are filled red:
                    // with rating 3, stars 1 to 3 are filled and 4 and 5 are outlined.
                    for (n in 1..5) {
                        IconButton(onClick = { rating = n }) {
                            // Each star is announced with its number, for example 3 étoiles.
                            Icon(
                                if (n <= rating) Icons.Filled.Star else Icons.Filled.StarBorder,
                                contentDescription = "$n étoiles",
                                tint = if (n <= rating) DrasarenColors.brandRed else DrasarenColors.textMuted,
                            )
                        }
                    }
                }
                OutlinedTextField(
                    value = comment,
                    onValueChange = { comment = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Un commentaire (facultatif)") },
                )
                // The error line appears only when state.error is non-null, just above the submit
                // button.
                state.error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = DrasarenColors.warningText, fontSize = 13.sp)
                }
                Spacer(Modifier.height(16.dp))
                // Sends the comment trimmed, so input made only of spaces arrives as an empty
                // string. The button stays disabled until a star is chosen and while submitting,
                // so a second tap cannot send a second submission during one request.
                Button(
                    onClick = { onSubmit(rating, comment.trim()) },
                    enabled = rating > 0 && !state.submitting,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = DrasarenColors.brandRed),
                    content = RateAppDialogContents.rateLabel,
                )
                // Called inside the slot lambda rather than passed as content, which matches its
                // plain composable type.
                TextButton(onClick = onDismiss) { RateAppDialogContents.notNowLabel() }
            }
        }
    }
}
