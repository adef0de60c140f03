/*
 * Holds two fixed labels as composable lambdas with a RowScope receiver, the same type as the
 * content slot of a Material3 button. Each lambda is created once and kept in the object, so every
 * caller gets the same instance.
 */
package com.drasaren.app.presentation.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object AccessGateContents {
    @JvmField
    val subscriptionsLabel: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(
                text = "Voir les abonnements",
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
            )
        }

    @JvmField
    val downloadsLabel: @Composable (RowScope.() -> Unit) =
        @Composable {
            // contentDescription is null because the text beside the icon already names the
            // action, and accessibility services read that text instead.
            Icon(
                imageVector = Icons.Filled.FileDownload,
                contentDescription = null,
                tint = Color.White,
            )
            // Children of a RowScope are placed side by side, so this 8 dp spacer is the gap
            // between the icon and the text.
            Spacer(Modifier.width(8.dp))
            Text(
                text = "Accéder à mes téléchargements",
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
            )
        }
}
