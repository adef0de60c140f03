/*
 * Shows the profile picker and its editor; the view model decides what each tap does. When
 * state.selectedProfile becomes non-null, the screen navigates back and then notifies the view
 * model. While state.editor is non-null, the editor replaces the list. A new profile goes through
 * a name-and-avatar step, then an optional PIN step. When pinTarget is set, a PIN dialog is drawn
 * over whichever view is showing.
 */
package com.drasaren.app.presentation.screens.profiles

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.drasaren.app.domain.model.Profile
import com.drasaren.app.presentation.components.DrasarenLogo
import com.drasaren.app.presentation.components.FullScreenLoader
import com.drasaren.app.presentation.components.ProfileAvatar
import com.drasaren.app.presentation.screens.auth.DrasarenField
import com.drasaren.app.presentation.screens.auth.PrimaryButton
import com.drasaren.app.presentation.theme.DrasarenColors

/** Choix du profil, avec gestion (création, renommage, suppression) et code PIN. */
@Composable
fun ProfilesScreen(
    onBack: () -> Unit,
    viewModel: ProfilesViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Keyed on the selected profile, so it runs once for each new selection. The screen leaves
    // first and then calls onNavigatedToBrowse.
    LaunchedEffect(state.selectedProfile) {
        if (state.selectedProfile != null) {
            onBack()
            viewModel.onNavigatedToBrowse()
        }
    }

    val editor = state.editor
    Box(modifier = Modifier.fillMaxSize().background(DrasarenColors.background)) {
        // The editor takes priority. The full-screen loader is shown only while the profile list
        // is still empty, so a reload keeps the existing tiles visible.
        when {
            editor != null -> ProfileEditor(editor, viewModel)
            state.loading && state.profiles.isEmpty() -> FullScreenLoader()
            else -> ProfileList(state, viewModel)
        }
    }

    // Drawn after the Box, so the dialog sits over the list or the editor. Dismissing the dialog
    // and pressing Annuler both call cancelPin.
    state.pinTarget?.let { target ->
        AlertDialog(
            onDismissRequest = viewModel::cancelPin,
            containerColor = DrasarenColors.surface,
            title = { Text("Code PIN de ${target.name}", color = Color.White) },
            text = {
                Column {
                    // The number-password keyboard with masking; the screen applies no length or
                    // digit check, so checking is left to onPinChange and submitPin.
                    DrasarenField(
                        value = state.pinInput,
                        onValueChange = viewModel::onPinChange,
                        label = "Code PIN",
                        keyboardType = KeyboardType.NumberPassword,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                    // The view model's PIN error appears under the field inside the dialog.
                    state.pinError?.let { ErrorText(it) }
                }
            },
            confirmButton = { TextButton(onClick = viewModel::submitPin) { Text("Valider", color = Color.White) } },
            dismissButton = { TextButton(onClick = viewModel::cancelPin) { Text("Annuler", color = DrasarenColors.textMuted) } },
        )
    }
}

@Composable
private fun ProfileList(state: ProfilesUiState, viewModel: ProfilesViewModel) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        DrasarenLogo()
        Text("Qui regarde ?", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        if (state.manageMode) {
            Text("Touchez un profil pour le modifier.", color = DrasarenColors.textMuted, fontSize = 13.sp)
        }
        // A list-level error sits above the tiles.
        state.error?.let { ErrorText(it) }
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // A tap calls onProfileClicked in both modes; here manageMode changes only the edit
            // icon drawn over the avatar.
            state.profiles.forEach { profile ->
                ProfileTile(profile, state.manageMode) { viewModel.onProfileClicked(profile) }
            }
            // The add tile is hidden while loading and when the view model reports no room for
            // another profile; openEditor(null) opens the editor for a new profile.
            if (state.canAddProfile && !state.loading) {
                Tile("Ajouter un profil", onClick = { viewModel.openEditor(null) }) {
                    Box(
                        modifier = Modifier.size(96.dp).clip(RoundedCornerShape(12.dp)).background(DrasarenColors.surface),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.Add, contentDescription = null, tint = Color.White, modifier = Modifier.size(36.dp))
                    }
                }
            }
        }
        TextButton(onClick = viewModel::toggleManageMode) {
            Text(if (state.manageMode) "Terminé" else "Gérer les profils", color = Color.White)
        }
    }
}

@Composable
private fun ProfileTile(profile: Profile, manageMode: Boolean, onClick: () -> Unit) {
    // The lock icon is shown under the name for profiles that have a PIN.
    Tile(profile.name, onClick, locked = profile.hasPin) {
        Box(contentAlignment = Alignment.Center) {
            ProfileAvatar(profile = profile, size = 96.dp, cornerRadius = 12.dp)
            if (manageMode) {
                Icon(Icons.Filled.Edit, contentDescription = "Modifier", tint = Color.White, modifier = Modifier.size(28.dp))
            }
        }
    }
}

@Composable
private fun Tile(label: String, onClick: () -> Unit, locked: Boolean = false, image: @Composable () -> Unit) {
    // Clipping before clickable keeps the touch ripple inside the rounded corners; 104 dp fits the
    // 96 dp image plus 4 dp of padding on each side.
    Column(
        modifier = Modifier.width(104.dp).clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        image()
        Text(
            label,
            modifier = Modifier.padding(top = 6.dp),
            color = Color.White,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // In the add tile, locked keeps its default of false, so that tile never shows the lock.
        if (locked) {
            Icon(Icons.Filled.Lock, contentDescription = "Protégé par un code PIN", tint = DrasarenColors.textMuted, modifier = Modifier.size(14.dp))
        }
    }
}

/**
 * Création : nom et avatar, puis PIN facultatif. Modification : nom et avatar, enregistrés
 * directement, ou suppression.
 */
@Composable
private fun ProfileEditor(editor: ProfileEditorState, viewModel: ProfilesViewModel) {
    // While the editor is open, system back closes the editor instead of leaving the screen.
    BackHandler(onBack = viewModel::closeEditor)
    // The PIN step replaces the name and avatar fields; which step is shown is held in the editor
    // state.
    val pinStep = editor.step == ProfileEditorState.Step.PIN
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            if (editor.existing != null) "Modifier le profil" else "Nouveau profil",
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        if (pinStep) {
            Text("Protégez ce profil par un code PIN à 4 chiffres (facultatif).", color = DrasarenColors.textMuted, fontSize = 13.sp)
            DrasarenField(
                value = editor.pin,
                onValueChange = viewModel::onEditorPinChange,
                label = "Code PIN (facultatif)",
                keyboardType = KeyboardType.NumberPassword,
                visualTransformation = PasswordVisualTransformation(),
            )
        } else {
            DrasarenField(value = editor.name, onValueChange = viewModel::onEditorNameChange, label = "Nom du profil")
            Text("Choisissez un avatar", color = DrasarenColors.textMuted, fontSize = 13.sp)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The selected avatar is matched by index. Unselected ones get a transparent 2 dp
                // border, so every thumbnail keeps the same size.
                itemsIndexed(editor.variants) { index, variant ->
                    val shape = RoundedCornerShape(10.dp)
                    AsyncImage(
                        model = variant.url,
                        contentDescription = "Avatar ${index + 1}",
                        modifier = Modifier
                            .size(64.dp)
                            .clip(shape)
                            .background(DrasarenColors.surface)
                            .border(2.dp, if (index == editor.selectedVariant) DrasarenColors.brandRed else Color.Transparent, shape)
                            .clickable { viewModel.onEditorVariantSelected(index) },
                    )
                }
            }
        }
        editor.error?.let { ErrorText(it) }
        // On the PIN step the button saves. Otherwise it calls onEditorNext, labelled Suivant for
        // a new profile and Enregistrer for an existing one. While saving, the button shows its
        // loading state.
        PrimaryButton(
            label = if (pinStep || editor.existing != null) "Enregistrer" else "Suivant",
            loading = editor.saving,
            onClick = if (pinStep) viewModel::saveEditor else viewModel::onEditorNext,
        )
        // Deletion is offered only when an existing profile is being edited.
        if (editor.existing != null) {
            TextButton(onClick = viewModel::deleteEditedProfile) { Text("Supprimer", color = DrasarenColors.brandRed) }
        }
        TextButton(onClick = viewModel::closeEditor) { Text("Annuler", color = DrasarenColors.textMuted) }
    }
}

@Composable
private fun ErrorText(text: String) {
    // The shared warning style for list, dialog and editor errors.
    Text(text, color = DrasarenColors.warningText, fontSize = 13.sp)
}
