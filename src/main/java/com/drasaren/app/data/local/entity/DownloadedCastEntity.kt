package com.drasaren.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A cast member kept for offline details; profileUrl is the local image path. */
@Entity(tableName = "downloaded_cast")
data class DownloadedCastEntity(
    val mediaId: Int,
    val mediaType: String,
    val name: String,
    val character: String?,
    val profileUrl: String?,
    @ColumnInfo(name = "castOrder") val order: Int,
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
)
