package com.drasaren.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One episode of a series; status is PENDING, DOWNLOADING, COMPLETED or FAILED. */
@Entity(tableName = "downloaded_episodes")
data class DownloadedEpisodeEntity(
    val mediaId: Int,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val name: String,
    val overview: String,
    val stillLocalPath: String?,
    val localFilePath: String?,
    val runtimeMinutes: Int?,
    val status: String,
    val progress: Float,
    val sizeBytes: Long,
    val downloadedAt: Long = 0,
    @PrimaryKey val itemId: String = "tv_${mediaId}_s${seasonNumber}_e${episodeNumber}",
)
