/*
 * Top bar row that shows a title or the text logo at the start, then the caller's actions, then
 * the profile avatar as a button at the end. Avatar taps go to onProfileClick, and the bar holds
 * no state of its own.
 */
package com.drasaren.app.presentation.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasaren.app.domain.model.Profile

/** Barre du haut : logo (ou titre), actions, puis l'avatar du profil. */
@Composable
fun AppTopBar(
    profile: Profile?,
    onProfileClick: () -> Unit,
    title: String? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // statusBarsPadding keeps the row below the status bar, outside the 16/8 dp content padding.
    Row(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (title != null) {
            Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        } else {
            DrasarenLogo()
        }
        // The weighted spacer pushes the actions and the avatar to the end of the row.
        Spacer(Modifier.weight(1f))
        // Actions get the RowScope, so they lay out inline just before the avatar.
        actions()
        // The semantics label gives the button a spoken name, since the avatar image inside has no
        // description.
        IconButton(onClick = onProfileClick, modifier = Modifier.semantics { contentDescription = "Profil" }) {
            ProfileAvatar(profile = profile, size = 32.dp, cornerRadius = 8.dp)
        }
    }
}
