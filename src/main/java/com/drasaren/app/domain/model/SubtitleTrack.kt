/*
 * A subtitle track: language code, display label and file URL.
 */
package com.drasaren.app.domain.model

data class SubtitleTrack(
    val lang: String,
    val label: String,
    val url: String
)
