/*
 * Floating bottom tab bar built from a fixed list of MainTab entries with French labels and icons.
 * The caller owns the selected tab and receives taps through onSelect. The bar only colours the
 * matching entry red and the others muted.
 */
package com.drasaren.app.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasaren.app.presentation.navigation.MainTab
import com.drasaren.app.presentation.theme.DrasarenColors

/**
 * List order sets the on-screen order, from left to right.
 */
private val tabs: List<Triple<MainTab, String, ImageVector>> = listOf(
    Triple(MainTab.HOME, "Accueil", Icons.Filled.Home),
    Triple(MainTab.SEARCH, "Recherche", Icons.Filled.Search),
    Triple(MainTab.FAVORITES, "Favoris", Icons.Filled.Bookmark),
    Triple(MainTab.DOWNLOADS, "Téléchargements", Icons.Filled.FileDownload),
    Triple(MainTab.SETTINGS, "Paramètres", Icons.Filled.Settings),
)

/** Barre d'onglets flottante en bas de l'écran. */
@Composable
fun DrasarenBottomBar(selected: MainTab, onSelect: (MainTab) -> Unit, modifier: Modifier = Modifier) {
    // Order matters here. The navigation-bar inset and the 12 dp outer padding come before clip
    // and background, so the rounded surface floats inset from the screen edges. The vertical 8 dp
    // after them pads inside the surface.
    Row(
        modifier.navigationBarsPadding().padding(12.dp).fillMaxWidth().clip(RoundedCornerShape(24.dp))
            .background(DrasarenColors.surface).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        // Each Triple destructures into tab, label and icon; the highlight compares tab with
        // selected.
        tabs.forEach { (tab, label, icon) ->
            val color = if (tab == selected) DrasarenColors.brandRed else DrasarenColors.textMuted
            // Clipping before clickable gives the ripple rounded 12 dp corners. The small
            // horizontal padding lets five items fit under SpaceEvenly.
            Column(
                Modifier.clip(RoundedCornerShape(12.dp)).clickable { onSelect(tab) }.padding(horizontal = 2.dp, vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // No description: the text label under the icon carries the meaning.
                Icon(icon, contentDescription = null, tint = color)
                // A single line at 10 sp keeps a long label such as Téléchargements from wrapping
                // and making the bar taller.
                Text(label, color = color, fontSize = 10.sp, maxLines = 1)
            }
        }
    }
}
