/*
 * A comment with its id, author, text and optional creation time string.
 */
package com.drasaren.app.domain.model

data class Comment(
    val id: String,
    val author: String,
    val text: String,
    val createdAt: String?
)
