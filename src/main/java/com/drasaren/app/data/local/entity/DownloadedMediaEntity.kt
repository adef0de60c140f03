package com.drasaren.app.data.local.entity

import androidx.room.Entity

/** A downloaded movie, or the container row of a series whose episodes are downloaded. */
@Entity(tableName = "downloaded_media", primaryKeys = ["tmdbId", "mediaType"])
data class DownloadedMediaEntity(
    val tmdbId: Int,
    val mediaType: String,
    val title: String,
    val overview: String,
    val year: String?,
    val rating: Double,
    val runtimeMinutes: Int?,
    val posterPath: String?,
    val backdropPath: String?,
    val seasonCount: Int?,
    val genresJson: String,
    val localFilePath: String?,
    val status: String,
    val progress: Float,
    val sizeBytes: Long,
    val updatedAt: Long = System.currentTimeMillis(),
)
