/*
 * Runs the profile-picker screen by keeping one ProfilesUiState in a StateFlow and replacing it
 * with a copy on every user event. Loading combines the account's subscription flag with the
 * profile list. A click on a profile opens the editor in manage mode, asks for a 4-digit PIN, or
 * selects the profile. The editor asks for a name and then a PIN for new profiles, and saves
 * existing ones straight away. Saves and deletes close the editor and reload through refresh, and
 * a selection appears as selectedProfile until the screen calls onNavigatedToBrowse.
 */
package com.drasaren.app.presentation.screens.profiles

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drasaren.app.core.userMessage
import com.drasaren.app.data.repository.AccountRepository
import com.drasaren.app.data.repository.ProfileRepository
import com.drasaren.app.domain.model.Profile
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class ProfilesViewModel @Inject constructor(
    private val profileRepository: ProfileRepository,
    private val accountRepository: AccountRepository,
) : ViewModel() {

    /**
     * Every handler reads _state.value and writes a copy, so fields not named in a copy keep their
     * current values.
     */
    private val _state = MutableStateFlow(ProfilesUiState())
    val state: StateFlow<ProfilesUiState> = _state.asStateFlow()

    /**
     * Loads once on creation, so the screen gets data without calling refresh itself.
     */
    init { refresh() }

    /** (Re)charge la liste + l'autorisation d'ajout depuis la subscription. */
    fun refresh() {
        // Set synchronously before the coroutine starts, so the loading indicator appears at once
        // and any old error is cleared.
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            val account = accountRepository.load().getOrNull()
            // A null account and a null subscription both give true; only a loaded subscription
            // with active = false gives false.
            val canAdd = account?.subscription?.active ?: true // permissif si compte indispo
            profileRepository.list()
                .onSuccess { list ->
                    _state.value = _state.value.copy(
                        loading = false, profiles = list, subscriptionActive = canAdd,
                    )
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        loading = false,
                        error = e.userMessage("Impossible de charger vos profils."),
                        subscriptionActive = canAdd,
                    )
                }
        }
    }

    fun toggleManageMode() {
        _state.value = _state.value.copy(manageMode = !_state.value.manageMode)
    }

    /** Clic sur un profil : ouvre l'éditeur (manage) ou sélectionne (normal). */
    fun onProfileClicked(profile: Profile) {
        // Manage mode is checked first, so editing a PIN-protected profile never asks for its PIN.
        if (_state.value.manageMode) {
            openEditor(profile)
            return
        }
        if (profile.hasPin) {
            _state.value = _state.value.copy(pinTarget = profile, pinInput = "", pinError = null)
        } else {
            select(profile)
        }
    }

    fun onPinChange(value: String) {
        // Drops non-digits and keeps at most four, so "12a345" becomes "1234", which reaches
        // length 4 and submits at once.
        val digits = value.filter { it.isDigit() }.take(4)
        _state.value = _state.value.copy(pinInput = digits, pinError = null)
        if (digits.length == 4) submitPin()
    }

    fun submitPin() {
        // Does nothing without a PIN target or with fewer than four digits.
        val target = _state.value.pinTarget ?: return
        val pin = _state.value.pinInput
        if (pin.length != 4) return
        viewModelScope.launch {
            // A failed verification call counts as a wrong PIN through getOrDefault(false).
            val ok = profileRepository.verifyPin(target.id, pin).getOrDefault(false)
            if (ok) {
                _state.value = _state.value.copy(pinTarget = null, pinInput = "")
                select(target)
            } else {
                // pinTarget stays set, so the PIN prompt stays open with an empty input for a
                // retry.
                _state.value = _state.value.copy(
                    pinInput = "", pinError = "Code PIN incorrect. Veuillez réessayer.",
                )
            }
        }
    }

    fun cancelPin() {
        _state.value = _state.value.copy(pinTarget = null, pinInput = "", pinError = null)
    }

    // --- Éditeur ---

    fun openEditor(profile: Profile?) {
        // A null profile means creating a new one, so the name starts empty and the variants are
        // computed for "".
        val name = profile?.name ?: ""
        _state.value = _state.value.copy(
            editor = ProfileEditorState(
                existing = profile,
                name = name,
                variants = ProfileRepository.avatarVariants(name),
            ),
        )
    }

    fun onEditorNameChange(value: String) {
        val e = _state.value.editor ?: return
        // The variants come from the name, so they are rebuilt on every edit, while
        // selectedVariant keeps its old index.
        _state.value = _state.value.copy(
            editor = e.copy(name = value, variants = ProfileRepository.avatarVariants(value), error = null),
        )
    }

    fun onEditorVariantSelected(index: Int) {
        val e = _state.value.editor ?: return
        _state.value = _state.value.copy(editor = e.copy(selectedVariant = index))
    }

    fun onEditorPinChange(value: String) {
        val e = _state.value.editor ?: return
        // Uses the same digit filter as onPinChange but never submits; the PIN is only sent by
        // create.
        _state.value = _state.value.copy(editor = e.copy(pin = value.filter { it.isDigit() }.take(4)))
    }

    /** Bouton "Suivant" : nom -> étape 2 (PIN). */
    fun onEditorNext() {
        val e = _state.value.editor ?: return
        // A whitespace-only name counts as blank, so the step stays unchanged and an error is
        // shown.
        if (e.name.isBlank()) {
            _state.value = _state.value.copy(editor = e.copy(error = "Donnez un nom à ce profil."))
            return
        }
        // Existing profiles skip the PIN step, so a rename never changes the PIN.
        if (e.existing != null) { saveEditor() } else {
            _state.value = _state.value.copy(
                editor = e.copy(step = ProfileEditorState.Step.PIN),
            )
        }
    }

    /** Enregistre (création ou renommage). */
    fun saveEditor() {
        val e = _state.value.editor ?: return
        // With no avatarUrl, the method returns without setting saving or an error.
        val avatar = e.avatarUrl ?: return
        // e is the snapshot taken before saving was set, and the failure branch copies from it
        // with saving = false.
        _state.value = _state.value.copy(editor = e.copy(saving = true, error = null))
        viewModelScope.launch {
            val result = if (e.existing != null) {
                // The name is trimmed before sending; the isBlank check in onEditorNext means the
                // trimmed name is not empty there.
                profileRepository.rename(e.existing.id, e.name.trim(), avatar)
            } else {
                profileRepository.create(e.name.trim(), avatar, e.pin)
            }
            // On failure the editor stays open and shows the error message.
            result
                .onSuccess {
                    // The editor is cleared before refresh, so the reloaded list appears without
                    // the dialog.
                    _state.value = _state.value.copy(editor = null)
                    refresh()
                }
                .onFailure { err ->
                    _state.value = _state.value.copy(
                        editor = e.copy(saving = false, error = err.userMessage("Enregistrement impossible.")),
                    )
                }
        }
    }

    /** Supprime le profil en cours d'édition. */
    fun deleteEditedProfile() {
        val e = _state.value.editor ?: return
        val existing = e.existing ?: return
        viewModelScope.launch {
            // The editor closes and the list reloads after this call returns, whatever its result.
            profileRepository.delete(existing.id)
            _state.value = _state.value.copy(editor = null)
            refresh()
        }
    }

    fun closeEditor() {
        // Discards the edits without saving them.
        _state.value = _state.value.copy(editor = null)
    }

    /** À appeler quand la nav a été déclenchée. */
    fun onNavigatedToBrowse() {
        // Clearing selectedProfile consumes it, so a non-null value is only seen once per selection.
        _state.value = _state.value.copy(selectedProfile = null)
    }

    /**
     * Shared by a click on a profile without a PIN and by a correct PIN entry.
     */
    private fun select(profile: Profile) {
        viewModelScope.launch {
            profileRepository.select(profile)
            // selectedProfile is set only after the selection call returns, and a non-null value is
            // what onNavigatedToBrowse later clears.
            _state.value = _state.value.copy(selectedProfile = profile)
        }
    }
}
