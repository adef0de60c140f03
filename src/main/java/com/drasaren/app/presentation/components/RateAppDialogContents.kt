/*
 * Supplies three text labels as composable lambdas: two identical bold white "Noter" labels with a
 * RowScope receiver, and a muted "Pas maintenant" label without one.
 */
package com.drasaren.app.presentation.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.drasaren.app.presentation.theme.DrasarenColors

internal object RateAppDialogContents {
    @JvmField
    val rateLabel: @Composable (RowScope.() -> Unit) =
        @Composable {
            // Identical to secondRateLabel, but each is a separate instance.
            Text("Noter", color = Color.White, fontWeight = FontWeight.SemiBold)
        }

    /**
     * This lambda has no RowScope receiver, so it fits a plain () -> Unit slot and cannot be
     * passed where a RowScope.() -> Unit is expected.
     */
    @JvmField
    val notNowLabel: @Composable (() -> Unit) =
        @Composable {
            Text("Pas maintenant", color = DrasarenColors.white40)
        }

    @JvmField
    val secondRateLabel: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text("Noter", color = Color.White, fontWeight = FontWeight.SemiBold)
        }
}
