package com.drasaren.app.presentation.screens.profiles

import com.drasaren.app.domain.model.Profile

data class ProfilesUiState(
    val loading: Boolean = true,
    val profiles: List<Profile> = emptyList(),
    val error: String? = null,
    val subscriptionActive: Boolean = true,
    val manageMode: Boolean = false,
    // PIN entry: non-null target awaiting digits.
    val pinTarget: Profile? = null,
    val pinInput: String = "",
    val pinError: String? = null,
    // Create/edit flow (null = editor closed).
    val editor: ProfileEditorState? = null,
    val selectedProfile: Profile? = null,
) {
    /**
     * Caps profiles at five and needs a subscription not marked inactive. It is true while
     * loading, since profiles starts empty.
     */
    val canAddProfile: Boolean get() = profiles.size < 5 && subscriptionActive
}
