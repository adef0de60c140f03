/*
 * Provides two labels as RowScope composable lambdas: a bold white one for downloading the update
 * and a textMuted one for "Plus tard".
 */
package com.drasaren.app.presentation.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.drasaren.app.presentation.theme.DrasarenColors

internal object UpdateAppDialogContents {
    @JvmField
    val updateLabel: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(
                "Télécharger la mise à jour",
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
            )
        }

    /**
     * Both labels have the same RowScope type, so either can fill the same kind of slot. Only
     * their colour and font weight differ.
     */
    @JvmField
    val laterLabel: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text("Plus tard", color = DrasarenColors.textMuted)
        }
}
