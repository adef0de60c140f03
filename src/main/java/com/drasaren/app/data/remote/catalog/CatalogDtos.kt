/*
 * Holds the Gson shapes of the catalogue responses: home rows, search results, a title's full
 * details and one season's episodes. Every field is nullable, since Gson fills absent keys with
 * null whatever the Kotlin type says, so mapping code has to supply defaults. List items and
 * details share the same leading fields.
 */
package com.drasaren.app.data.remote.catalog

import com.google.gson.annotations.SerializedName

/** Image paths start with "/" and are relative to the image host. */
data class CatalogItemDto(
    @SerializedName("id") val id: Int?,
    @SerializedName("mediaType") val mediaType: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("posterPath") val posterPath: String?,
    @SerializedName("backdropPath") val backdropPath: String?,
    @SerializedName("overview") val overview: String?,
    @SerializedName("year") val year: String?,
    @SerializedName("rating") val rating: Double?,
)

/**
 * The home screen is a list of titled rows, and each row is a list of items.
 */
data class HomeDto(@SerializedName("rows") val rows: List<HomeRowDto>?)

data class HomeRowDto(
    @SerializedName("title") val title: String?,
    @SerializedName("items") val items: List<CatalogItemDto>?,
)

/**
 * Search results reuse the item shape used in home rows.
 */
data class SearchResultsDto(@SerializedName("results") val results: List<CatalogItemDto>?)

/** The item fields plus the details; [seasons] is empty for a movie. */
data class CatalogDetailsDto(
    @SerializedName("id") val id: Int?,
    @SerializedName("mediaType") val mediaType: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("posterPath") val posterPath: String?,
    @SerializedName("backdropPath") val backdropPath: String?,
    @SerializedName("overview") val overview: String?,
    @SerializedName("year") val year: String?,
    @SerializedName("rating") val rating: Double?,
    @SerializedName("runtime") val runtime: Int?,
    @SerializedName("genres") val genres: List<String>?,
    @SerializedName("cast") val cast: List<CastDto>?,
    @SerializedName("seasons") val seasons: List<SeasonDto>?,
    @SerializedName("similar") val similar: List<CatalogItemDto>?,
    @SerializedName("trailerKey") val trailerKey: String?,
)

data class CastDto(
    @SerializedName("name") val name: String?,
    @SerializedName("character") val character: String?,
    @SerializedName("profilePath") val profilePath: String?,
)

/**
 * Holds only the season summary; the episodes themselves come from CatalogApi.season as
 * SeasonDetailsDto.
 */
data class SeasonDto(
    @SerializedName("seasonNumber") val seasonNumber: Int?,
    @SerializedName("name") val name: String?,
    @SerializedName("posterPath") val posterPath: String?,
    @SerializedName("airDate") val airDate: String?,
    @SerializedName("episodeCount") val episodeCount: Int?,
)

/**
 * One season's episode list, keyed by its season number.
 */
data class SeasonDetailsDto(
    @SerializedName("seasonNumber") val seasonNumber: Int?,
    @SerializedName("name") val name: String?,
    @SerializedName("episodes") val episodes: List<EpisodeDto>?,
)

data class EpisodeDto(
    @SerializedName("episodeNumber") val episodeNumber: Int?,
    @SerializedName("name") val name: String?,
    @SerializedName("overview") val overview: String?,
    @SerializedName("stillPath") val stillPath: String?,
    @SerializedName("runtime") val runtime: Int?,
)
