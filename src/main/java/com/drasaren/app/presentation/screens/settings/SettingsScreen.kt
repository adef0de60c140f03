/*
 * Renders the account settings screen. A lifecycle-aware state from the injected view model drives
 * either a full-screen loader or a scrolling column of account, subscription, affiliate and
 * preference sections. Subscription management and affiliate withdrawal are not handled in the
 * app: their buttons only set local flags that show a leave-the-app sheet. That sheet's continue
 * action clears the flag and passes a web address to the caller's onOpenUrl. Copying the partner
 * code goes through the clipboard service and shows a toast, and the helpers at the bottom format
 * amounts and expiry dates for the French locale.
 */
package com.drasaren.app.presentation.screens.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drasaren.app.domain.model.Account
import com.drasaren.app.domain.model.AffiliateInfo
import com.drasaren.app.domain.model.Profile
import com.drasaren.app.presentation.components.AppTopBar
import com.drasaren.app.presentation.components.FullScreenLoader
import com.drasaren.app.presentation.components.LeaveAppSheet
import com.drasaren.app.presentation.components.ProfileAvatar
import com.drasaren.app.presentation.components.SectionHeader
import com.drasaren.app.presentation.components.floatingBottomBarClearance
import com.drasaren.app.presentation.theme.DrasarenColors
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Réglages de compte.
 */
@Composable
fun SettingsScreen(
    profile: Profile?,
    onProfileClick: () -> Unit,
    onOpenUrl: (String) -> Unit,
    onPartnersClick: () -> Unit,
    onSwitchProfile: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    // Collection pauses when the lifecycle drops below started, and loading, error and account
    // below are all read from this one snapshot.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Each flag controls one leave-the-app sheet. They are held with remember, so they survive
    // recomposition but not activity recreation, and an open sheet closes on rotation.
    var showSubscriptionLeaveSheet by remember { mutableStateOf(false) }
    var showWithdrawalLeaveSheet by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize().background(DrasarenColors.background)) {
        AppTopBar(
            profile = profile,
            onProfileClick = onProfileClick,
            title = "Paramètres",
        )

        // While loading, the loader replaces all content, including the preference rows. Once
        // loading is false, the error text and the account sections render independently, so an
        // error and account data can show at the same time.
        when {
            state.loading -> FullScreenLoader()
            else -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = floatingBottomBarClearance),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                Column {
                    Text("Paramètres de compte", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Gérez vos informations personnelles et vos affiliations.",
                        color = DrasarenColors.textMuted,
                        fontSize = 12.sp,
                    )
                }

                // A non-null error is shown inline as text above the sections rather than
                // replacing the screen.
                state.error?.let { Text(it, color = DrasarenColors.warningText, fontSize = 13.sp) }

                // All three account-dependent sections are skipped when account is null, while the
                // preference rows below still render.
                state.account?.let { account ->
                    AccountCard(account, profile)
                    // The trailing lambda only raises the flag; the subscription address is opened
                    // later, from the sheet's continue action.
                    SubscriptionCard(account) { showSubscriptionLeaveSheet = true }
                    AffiliateSection(
                        info = account.affiliate,
                        onCopy = { code -> copyToClipboard(context, code) },
                        onWithdrawClick = { showWithdrawalLeaveSheet = true },
                        onPartnersClick = onPartnersClick,
                    )
                }

                // These rows do not depend on account data, and each one hands a fixed help or
                // legal address to onOpenUrl.
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    SectionHeader("Préférences")
                    SettingsRow("Changer de profil", onClick = onSwitchProfile)
                    SettingsRow("Centre d'aide", onClick = { onOpenUrl("https://vidora.example/aide") })
                    SettingsRow("Conditions d'utilisation", onClick = { onOpenUrl("https://vidora.example/conditions") })
                    SettingsRow("Politique de confidentialité", onClick = { onOpenUrl("https://vidora.example/confidentialite") })
                }

                // Extra space after the last preference row, on top of the bottom clearance
                // padding of the scrolling column.
                Spacer(Modifier.height(16.dp))
            }
        }
    }

    // Drawn after the main column so it sits above it. Continue clears the flag before opening the
    // address, and dismiss only clears the flag.
    if (showSubscriptionLeaveSheet) {
        LeaveAppSheet(
            title = "Vous quittez l'application",
            message = "La gestion de l'abonnement se fait sur le site vidora.example, dans votre navigateur.",
            onContinue = { showSubscriptionLeaveSheet = false; onOpenUrl("https://vidora.example/subscription") },
            onDismiss = { showSubscriptionLeaveSheet = false },
            primaryLabel = "Ouvrir vidora.example",
        )
    }
    // Same pattern as the subscription sheet, with a withdrawal message and a different target
    // address.
    if (showWithdrawalLeaveSheet) {
        LeaveAppSheet(
            title = "Vous quittez l'application",
            message = "La demande de retrait de vos gains d'affiliation se fait sur le site vidora.example, dans votre navigateur.",
            onContinue = { showWithdrawalLeaveSheet = false; onOpenUrl("https://vidora.example/settings") },
            onDismiss = { showWithdrawalLeaveSheet = false },
            primaryLabel = "Ouvrir vidora.example",
        )
    }
}

/**
 * Shows the avatar, name and email in one row. The text column takes the remaining width through
 * weight, which pushes the optional admin badge to the trailing edge.
 */
@Composable
private fun AccountCard(account: Account, profile: Profile?) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        ProfileAvatar(profile = profile, size = 52.dp, cornerRadius = 10.dp)
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(account.displayName, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(account.email, color = DrasarenColors.textMuted, fontSize = 12.sp)
        }
        // The badge appears only for admin accounts. RoundedCornerShape(50) means 50 percent
        // corners, so the badge is a full pill at any size.
        if (account.isAdmin) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(DrasarenColors.brandRed.copy(alpha = 0.15f))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            ) {
                Text("ADMIN", color = DrasarenColors.brandRed, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Describes the subscription and shows one button whose label depends on whether it is active.
 * Both labels call the same onManageClick, so subscribing and managing lead to the same leave
 * sheet.
 */
@Composable
private fun SubscriptionCard(account: Account, onManageClick: () -> Unit) {
    val sub = account.subscription
    Column(modifier = Modifier.fillMaxWidth()) {
        Text("Abonnement", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // Cases are checked in order. Inactive wins even if a plan or expiry is set. An active
        // subscription with expiresAt gets the formatted date, and any other active one shows only
        // the plan. A null plan is inserted as an empty string.
        val description = when {
            !sub.active -> "Aucun abonnement actif. Souscrivez sur vidora.example pour débloquer le catalogue."
            sub.expiresAt != null -> "Formule ${sub.plan ?: ""} valable jusqu'au ${formatExpiryDate(sub.expiresAt)}."
            else -> "Formule ${sub.plan ?: ""}."
        }
        Text(description, color = DrasarenColors.textMuted, fontSize = 12.sp, lineHeight = 18.sp)
        Spacer(Modifier.height(14.dp))
        Text(
            text = if (sub.active) "Gérer sur le site" else "S'abonner sur le site",
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(DrasarenColors.brandRed)
                .clickable(onClick = onManageClick)
                .padding(horizontal = 20.dp, vertical = 10.dp),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * A null info means no partner code, so only an invitation is shown, with a link to
 * onPartnersClick. Otherwise the section renders the code card, two stat cards and the
 * withdrawable balance with its withdrawal link.
 */
@Composable
private fun AffiliateSection(
    info: AffiliateInfo?,
    onCopy: (String) -> Unit,
    onWithdrawClick: () -> Unit,
    onPartnersClick: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeader("Espace Affiliation")
        if (info == null) {
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalAlignment = Alignment.Start) {
                Text("Devenez partenaire Vidora", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text(
                    "Vous n'avez pas encore de code promo partenaire. Rejoignez le programme d'affiliation pour générer des revenus sur chaque abonnement.",
                    color = DrasarenColors.textMuted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                    textAlign = TextAlign.Justify,
                )
                Spacer(Modifier.height(14.dp))
                Text(
                    "Faire une demande de partenariat",
                    modifier = Modifier.clickable(onClick = onPartnersClick),
                    color = DrasarenColors.brandRed,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(DrasarenColors.surface)
                    .border(1.dp, DrasarenColors.border, RoundedCornerShape(16.dp))
                    .padding(16.dp),
            ) {
                Text("VOTRE CODE PARTENAIRE", color = DrasarenColors.textMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.5.sp)
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Displays the code uppercased; the copy button beside it passes info.code
                    // unchanged.
                    Text(
                        text = info.code.uppercase(),
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = (-1).sp,
                    )
                    Spacer(Modifier.width(12.dp))
                    Box(
                        modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(Color.White.copy(alpha = 0.08f)).clickable { onCopy(info.code) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.ContentCopy, contentDescription = "Copier le code", modifier = Modifier.size(16.dp), tint = Color.White)
                    }
                    // The INACTIF badge is added only for an inactive code; the code and the copy
                    // button still show either way.
                    if (!info.isActive) {
                        Spacer(Modifier.width(8.dp))
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(DrasarenColors.brandRed.copy(alpha = 0.2f))
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                        ) {
                            Text("INACTIF", color = Color(0xFFF87171), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                // discount and commission are interpolated as they are, followed by a percent
                // sign, with no rounding or number formatting.
                Text(
                    text = "Partagez ce code : vos filleuls obtiennent ${info.discount} % de réduction et vous touchez ${info.commission} % de commission.",
                    color = DrasarenColors.textMuted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
            }

            // Equal weights split the row in half between the earnings and usage-count cards.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                StatCard("GAINS GÉNÉRÉS", formatFcfa(info.totalEarned), "FCFA", modifier = Modifier.weight(1f))
                StatCard("UTILISATIONS", info.usageCount.toString(), "fois", modifier = Modifier.weight(1f))
            }

            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                Text("SOLDE DISPONIBLE", color = DrasarenColors.textMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.5.sp)
                Spacer(Modifier.height(6.dp))
                // availableBalance is grouped by formatFcfa, and the currency unit is appended
                // after a space.
                Text(
                    text = "${formatFcfa(info.availableBalance)} FCFA",
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Black,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    "Demander un retrait sur le site",
                    modifier = Modifier.clickable(onClick = onWithdrawClick),
                    color = DrasarenColors.brandRed,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * The caller's modifier, a weight in AffiliateSection, is applied before the inner padding. Value
 * and unit share a bottom alignment, so the smaller unit text lines up with the foot of the value.
 */
@Composable
private fun StatCard(label: String, value: String, unit: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier.padding(16.dp)) {
        Text(label, color = DrasarenColors.textMuted, fontSize = 9.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.width(4.dp))
            Text(unit, color = DrasarenColors.textMuted, fontSize = 10.sp)
        }
    }
}

/**
 * Clipping comes before background and clickable, so both the fill and the ripple follow the
 * rounded corners. Because clickable comes before padding, the whole padded row is tappable.
 */
@Composable
private fun SettingsRow(label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(DrasarenColors.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), color = Color.White, fontSize = 14.sp)
        // The chevron has no content description, so accessibility services read only the row's
        // label.
        Icon(Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = DrasarenColors.textMuted)
    }
}

/**
 * Uses the integer instance for the French locale, which gives no fraction digits and French digit
 * grouping. For example, 1250000 prints as 1 250 000 with a space-type separator.
 */
private fun formatFcfa(amount: Long): String =
    NumberFormat.getIntegerInstance(Locale.FRANCE).format(amount)

/**
 * Turns an ISO-style timestamp or date into a French long date with day, month name and year. A
 * string longer than 10 characters is cut to its first 19, which keeps the date and time to the
 * second and drops any fraction or zone suffix, and is then parsed as UTC. A shorter string goes
 * straight to a yyyy-MM-dd parse of its first 10 characters. Any parse exception is caught by
 * runCatching, and the first 10 characters are returned as they stand.
 */
fun formatExpiryDate(isoDate: String): String = runCatching {
    val parsedDate = when {
        isoDate.length > 10 -> SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss",
            Locale.US,
        ).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(isoDate.take(19))
        else -> null
    } ?: SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE).parse(isoDate.take(10))
    val out = SimpleDateFormat("d MMMM yyyy", Locale.FRANCE)
    // Because runCatching is inline, this return exits formatExpiryDate itself, returning the raw
    // date prefix if no date was produced.
    out.format(parsedDate ?: return isoDate.take(10))
}.getOrElse { isoDate.take(10) }

/**
 * The first argument to newPlainText is the clip's label, not its content, and the toast confirms
 * the copy to the user.
 */
private fun copyToClipboard(context: Context, code: String) {
    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    manager.setPrimaryClip(ClipData.newPlainText("Code partenaire Vidora", code))
    Toast.makeText(context, "Code copié", Toast.LENGTH_SHORT).show()
}
