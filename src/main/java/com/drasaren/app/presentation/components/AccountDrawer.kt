/*
 * Side account menu drawn over the screen as a dimmed scrim with a 300 dp panel. It is stateless:
 * open, selection and admin visibility come from the caller. Every tap is reported through
 * onDismiss, onSelect or onSignOut, and none of them closes the drawer itself. The panel lists the
 * AccountDrawerItem entries in declaration order, hides ADMIN for non-admins, and pins sign-out at
 * the bottom.
 */
package com.drasaren.app.presentation.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.CardMembership
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasaren.app.domain.model.Profile
import com.drasaren.app.presentation.theme.DrasarenColors

/** Entrées du menu du compte. */
enum class AccountDrawerItem(val label: String, val icon: ImageVector) {
    /**
     * Declaration order is the order the rows appear in the drawer; ADMIN is dropped for
     * non-admins only when the drawer is displayed.
     */
    FAVORITES("Mes favoris", Icons.Filled.Bookmark),
    DOWNLOADS("Téléchargements", Icons.Filled.FileDownload),
    SETTINGS("Paramètres", Icons.Filled.Settings),
    SWITCH_PROFILE("Changer de profil", Icons.Filled.People),
    SUBSCRIPTION("Abonnement", Icons.Filled.CardMembership),
    ADMIN("Administration", Icons.Filled.AdminPanelSettings),
}

/** Menu latéral du compte ; l'entrée Administration n'apparaît que pour un administrateur. */
@Composable
fun AccountDrawer(
    open: Boolean,
    activeProfile: Profile?,
    isAdmin: Boolean,
    selected: AccountDrawerItem?,
    onDismiss: () -> Unit,
    onSelect: (AccountDrawerItem) -> Unit,
    onSignOut: () -> Unit,
) {
    // Returning early composes nothing, so the back handler below is registered only while the
    // drawer is open.
    if (!open) return
    // While the drawer is open, system back calls onDismiss instead of leaving the screen.
    BackHandler(onBack = onDismiss)
    // Tapping the dimmed area dismisses. Keying pointerInput on onDismiss restarts the detector
    // when a new callback arrives, so a tap calls the current one.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f))
            .pointerInput(onDismiss) { detectTapGestures { onDismiss() } },
    ) {
        // The empty tap detector consumes taps on the panel so they do not reach the scrim and
        // close the drawer. statusBarsPadding keeps the header below the status bar.
        Column(
            Modifier.fillMaxHeight().width(300.dp).background(DrasarenColors.surface)
                .pointerInput(Unit) { detectTapGestures { } }.statusBarsPadding().padding(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With a null profile the avatar shows a question mark and the name text beside it
                // is empty.
                ProfileAvatar(profile = activeProfile, size = 44.dp, cornerRadius = 10.dp)
                Spacer(Modifier.width(12.dp))
                Text(activeProfile?.name.orEmpty(), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(16.dp))
            // Keeps every entry unless it is ADMIN and the user is not an admin: five rows show
            // with isAdmin false, six with true. A row is highlighted when it equals selected, and
            // a null selection highlights none.
            AccountDrawerItem.entries.filter { it != AccountDrawerItem.ADMIN || isAdmin }.forEach { item ->
                DrawerRow(item.label, item.icon, item == selected) { onSelect(item) }
            }
            // The weighted spacer takes the leftover height, pushing sign-out to the bottom of the
            // panel.
            Spacer(Modifier.weight(1f))
            // Sign-out is not an AccountDrawerItem, so it is never highlighted and goes straight
            // to onSignOut.
            DrawerRow("Se déconnecter", Icons.AutoMirrored.Filled.Logout, false, onSignOut)
        }
    }
}

@Composable
private fun DrawerRow(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    // One colour drives both icon and label, so a selected row reads red throughout.
    val color = if (selected) DrasarenColors.brandRed else Color.White
    // Clipping before background and clickable makes the highlight and ripple follow the rounded
    // corners. Padding after clickable keeps the whole padded row tappable.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .background(if (selected) DrasarenColors.border else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative; the label beside it names the action.
        Icon(icon, contentDescription = null, tint = color)
        Spacer(Modifier.width(14.dp))
        Text(label, color = color, fontSize = 15.sp)
    }
}
