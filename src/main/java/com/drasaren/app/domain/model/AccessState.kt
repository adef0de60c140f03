package com.drasaren.app.domain.model

/** The user's access to the catalogue, as the backend's accessState reports it. */
enum class AccessState {
    ACTIVE,
    EXPIRED,
    NONE;

    companion object {
        /** Case-insensitive; an unknown or missing value means no access. */
        fun from(value: String?): AccessState =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: NONE
    }
}
