/*
 * Holds the app's dark palette as shared color constants.
 */
package com.drasaren.app.presentation.theme

import androidx.compose.ui.graphics.Color

/** Palette sombre de l'application. */
object DrasarenColors {
    val background = Color(0xFF0B0B0D)
    val surface = Color(0xFF1A1A1F)
    val border = Color(0xFF2C2C33)
    val textMuted = Color(0xFF9A9AA5)
    val brandRed = Color(0xFFE50914)
    val accentSoftest = Color(0xFFFF6B72)
    /**
     * Alpha 0x66 is 102 of 255, so this is white at about 40% opacity.
     */
    val white40 = Color(0x66FFFFFF)
    val warningText = Color(0xFFFFC266)
}
