/*
 * Holds the profile create/edit form's state: name, PIN, avatar choices with a selected index,
 * current step, and save progress or error.
 */
package com.drasaren.app.presentation.screens.profiles

import com.drasaren.app.data.repository.AvatarVariant
import com.drasaren.app.domain.model.Profile

data class ProfileEditorState(
    val existing: Profile? = null, // null = create flow
    val name: String = "",
    val variants: List<AvatarVariant> = emptyList(),
    val selectedVariant: Int = 0,
    val pin: String = "",
    val step: Step = Step.IDENTITY,
    val saving: Boolean = false,
    val error: String? = null,
) {
    /**
     * Null whenever selectedVariant is outside variants, for example index 0 while variants is
     * still empty.
     */
    val avatarUrl: String?
        get() = variants.getOrNull(selectedVariant)?.url

    enum class Step { IDENTITY, PIN }
}
