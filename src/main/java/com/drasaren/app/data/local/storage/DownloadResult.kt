package com.drasaren.app.data.local.storage

/** A finished download: the local video file (or HLS playlist) and its size on disk. */
data class DownloadResult(
    val localFilePath: String,
    val sizeBytes: Long,
)
