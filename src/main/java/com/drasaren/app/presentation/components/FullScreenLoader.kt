/*
 * Full-screen loading view: a red spinner centred on the app background.
 */
package com.drasaren.app.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.drasaren.app.presentation.theme.DrasarenColors

/** Indicateur de chargement centré sur tout l'écran. */
@Composable
fun FullScreenLoader(modifier: Modifier = Modifier) {
    // The opaque background hides whatever lies behind. The caller's modifier is applied before
    // fillMaxSize and the background.
    Box(modifier.fillMaxSize().background(DrasarenColors.background), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = DrasarenColors.brandRed)
    }
}
