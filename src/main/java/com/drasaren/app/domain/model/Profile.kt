/*
 * A profile's id, name, avatar URL and whether a PIN is set.
 */
package com.drasaren.app.domain.model

data class Profile(
    val id: String,
    val name: String,
    val hasPin: Boolean,
    val avatar: String?
)
