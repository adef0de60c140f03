package com.drasaren.app.presentation.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Marge basse pour que le contenu passe au-dessus de la barre du bas flottante. */
val floatingBottomBarClearance = 96.dp

/** Titre de section. */
@Composable
fun SectionHeader(title: String, modifier: Modifier = Modifier) {
    Text(title, modifier = modifier, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}
