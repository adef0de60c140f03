package com.drasaren.app.domain.model

/** A title as a card shows it. */
data class MediaItem(
    val id: Int,
    val title: String,
    val mediaType: MediaType,
    val posterUrl: String?,
    val backdropUrl: String?,
    val overview: String,
    val year: String?,
    val rating: Double
)
