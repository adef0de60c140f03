/*
 * Shows a full-width black modal dialog announcing a new app version, with a red primary button
 * that calls onUpdate and a text button that calls onLater. The dialog keeps no state of its own,
 * so the caller decides when to show it and hides it from inside those callbacks.
 */
package com.drasaren.app.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.drasaren.app.presentation.theme.DrasarenColors

/**
 * Dialog de mise à jour.
 * Bouton rouge (brandRed) + fond noir.
 */
@Composable
fun UpdateAppDialog(
    newVersion: String,
    onUpdate: () -> Unit,
    onLater: () -> Unit
) {
    // A back press reaches onLater through onDismissRequest, while taps outside are ignored, so
    // the dialog closes only through a deliberate choice; dropping the platform default width lets
    // the Column below span the screen.
    Dialog(
        onDismissRequest = onLater,
        properties = DialogProperties(
            dismissOnClickOutside    = false,
            usePlatformDefaultWidth  = false
        )
    ) {
        // Modifier order sets the layout: the outer 12dp padding is the screen margin, clipping
        // before background rounds the black fill, the border reuses the same 20dp shape, and the
        // last 24dp padding insets the content inside that border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color.Black)
                .border(1.dp, DrasarenColors.border, RoundedCornerShape(20.dp))
                .padding(24.dp),
            verticalArrangement   = Arrangement.Top,
            horizontalAlignment   = Alignment.CenterHorizontally
        ) {
            DrasarenLogo()

            Spacer(Modifier.height(20.dp))

            Text(
                text       = "Nouvelle version disponible",
                color      = Color.White,
                fontSize   = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign  = TextAlign.Center
            )

            Spacer(Modifier.height(8.dp))

            // newVersion is inserted verbatim into the sentence, with no formatting or prefix
            // added here.
            Text(
                text      = "La version $newVersion d'Drasaren est disponible. Téléchargez-la pour profiter des dernières améliorations.",
                color     = DrasarenColors.textMuted,
                fontSize  = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp
            )

            Spacer(Modifier.height(22.dp))

            // The button fills the column width and takes brandRed as its container colour, so it
            // stands out against the black background.
            Button(
                onClick  = onUpdate,
                modifier = Modifier.fillMaxWidth(),
                shape    = RoundedCornerShape(8.dp),
                colors   = ButtonDefaults.buttonColors(containerColor = DrasarenColors.brandRed)
            ) {
                Text("Télécharger la mise à jour", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.height(4.dp))

            // This uses the same onLater callback as onDismissRequest, so "Plus tard" and a back
            // press have the same effect.
            TextButton(
                onClick  = onLater,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    "Plus tard",
                    color    = DrasarenColors.textMuted,
                    fontSize = 14.sp
                )
            }
        }
    }
}
