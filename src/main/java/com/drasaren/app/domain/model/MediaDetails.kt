/*
 * Immutable detail record for a title; poster, backdrop, year, runtime and trailer may be null,
 * while lists, rating and seasonCount are always present.
 */
package com.drasaren.app.domain.model

data class MediaDetails(
    val id: Int,
    val title: String,
    val mediaType: MediaType,
    val overview: String,
    val posterUrl: String?,
    val backdropUrl: String?,
    val year: String?,
    val rating: Double,
    val runtimeMinutes: Int?,
    val genres: List<String>,
    val cast: List<CastMember>,
    val seasons: List<SeasonSummary>,
    val seasonCount: Int,
    val similar: List<MediaItem>,
    val trailerKey: String?
)
