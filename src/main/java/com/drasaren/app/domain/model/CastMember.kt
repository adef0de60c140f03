/*
 * One cast entry: a person's name, optional character and profile image URL.
 */
package com.drasaren.app.domain.model

data class CastMember(
    val name: String,
    val character: String?,
    val profileUrl: String?
)
