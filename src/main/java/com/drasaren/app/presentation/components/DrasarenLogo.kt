/*
 * Draws the app name as red, heavy, letter-spaced text.
 */
package com.drasaren.app.presentation.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.drasaren.app.presentation.theme.DrasarenColors

/** Logo texte de l'application. */
@Composable
fun DrasarenLogo(modifier: Modifier = Modifier) {
    // The modifier parameter lets callers place or pad the logo; AppTopBar calls it without one.
    Text(
        "DRASAREN",
        modifier = modifier,
        color = DrasarenColors.brandRed,
        fontSize = 22.sp,
        fontWeight = FontWeight.Black,
        letterSpacing = 2.sp,
    )
}
