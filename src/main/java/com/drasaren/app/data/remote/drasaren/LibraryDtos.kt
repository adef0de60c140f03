/*
 * Holds the Gson shapes for a profile's library on the account backend: resume history,
 * favourites, comments, and the AI search request and reply. Writes carry the catalogue id as
 * text, so a numeric id such as 550 is sent as "550". Responses stay nullable throughout, because
 * Gson leaves absent keys null.
 */
package com.drasaren.app.data.remote.drasaren

import com.drasaren.app.data.remote.catalog.CatalogItemDto
import com.google.gson.annotations.SerializedName

/** Une reprise de lecture ; [mediaId] est l'id catalogue en texte ("550"). */
data class HistoryDto(
    @SerializedName("mediaId") val mediaId: String?,
    @SerializedName("mediaType") val mediaType: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("posterPath") val posterPath: String?,
    @SerializedName("positionSeconds") val positionSeconds: Int?,
    @SerializedName("durationSeconds") val durationSeconds: Int?,
    @SerializedName("season") val season: Int?,
    @SerializedName("episode") val episode: Int?,
    @SerializedName("updatedAt") val updatedAt: String?,
)

/**
 * Sends one profile's resume point; mediaId uses the same text form as HistoryDto.
 */
data class HistoryBody(
    @SerializedName("profileId") val profileId: String,
    @SerializedName("mediaId") val mediaId: String,
    @SerializedName("mediaType") val mediaType: String,
    @SerializedName("title") val title: String,
    @SerializedName("posterPath") val posterPath: String?,
    @SerializedName("positionSeconds") val positionSeconds: Int,
    @SerializedName("durationSeconds") val durationSeconds: Int,
    @SerializedName("season") val season: Int?,
    @SerializedName("episode") val episode: Int?,
)

/**
 * Mirrors the catalogue item fields, but with the id as text.
 */
data class FavoriteDto(
    @SerializedName("mediaId") val mediaId: String?,
    @SerializedName("mediaType") val mediaType: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("posterPath") val posterPath: String?,
    @SerializedName("backdropPath") val backdropPath: String?,
    @SerializedName("overview") val overview: String?,
    @SerializedName("year") val year: String?,
    @SerializedName("rating") val rating: Double?,
)

/** Sent to add and to remove; removal reads only profileId, mediaId and mediaType. */
data class FavoriteBody(
    @SerializedName("profileId") val profileId: String,
    @SerializedName("mediaId") val mediaId: String,
    @SerializedName("mediaType") val mediaType: String,
    @SerializedName("title") val title: String,
    @SerializedName("posterPath") val posterPath: String?,
    @SerializedName("backdropPath") val backdropPath: String?,
    @SerializedName("overview") val overview: String,
    @SerializedName("year") val year: String?,
    @SerializedName("rating") val rating: Double,
)

/**
 * createdAt is kept as the server's text; no date parsing happens here.
 */
data class CommentDto(
    @SerializedName("id") val id: String?,
    @SerializedName("author") val author: String?,
    @SerializedName("text") val text: String?,
    @SerializedName("createdAt") val createdAt: String?,
)

/**
 * profileId is nullable here, unlike in the history and favourite bodies.
 */
data class CommentBody(
    @SerializedName("mediaId") val mediaId: String,
    @SerializedName("mediaType") val mediaType: String,
    @SerializedName("text") val text: String,
    @SerializedName("profileId") val profileId: String?,
)

data class AiSearchBody(@SerializedName("query") val query: String)

/**
 * results reuses CatalogItemDto, the same item shape that catalogue search returns.
 */
data class AiSearchDto(
    @SerializedName("results") val results: List<CatalogItemDto>?,
    @SerializedName("message") val message: String?,
)
