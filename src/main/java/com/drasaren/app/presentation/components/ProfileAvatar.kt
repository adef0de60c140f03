/*
 * Square avatar with rounded corners: a red tile showing the profile's first letter, with the
 * avatar image drawn over it when the profile has one.
 */
package com.drasaren.app.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.drasaren.app.domain.model.Profile
import com.drasaren.app.presentation.theme.DrasarenColors

/** Avatar du profil ; l'initiale du nom reste visible tant que l'image n'est pas chargée. */
@Composable
fun ProfileAvatar(profile: Profile?, size: Dp, cornerRadius: Dp, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.size(size).clip(RoundedCornerShape(cornerRadius)).background(DrasarenColors.brandRed),
        contentAlignment = Alignment.Center,
    ) {
        // Shows the first character in upper case, so alice gives A; a null profile or an empty
        // name gives a question mark. The font is 45% of the size, so 44 dp gives 19.8 sp.
        Text(
            text = profile?.name?.firstOrNull()?.uppercase() ?: "?",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            fontSize = (size.value * 0.45f).sp,
        )
        // Drawn after the text, so the image covers the letter once it renders; with no avatar URL
        // only the letter shows.
        if (profile?.avatar != null) {
            // profile.avatar smart-casts to non-null here because profile and avatar are vals
            // checked just above.
            AsyncImage(
                model = profile.avatar,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
