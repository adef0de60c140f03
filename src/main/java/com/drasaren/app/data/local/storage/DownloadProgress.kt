package com.drasaren.app.data.local.storage

/** Progress of one stream download; totalBytes is 0 while unknown. */
data class DownloadProgress(
    val progress: Float,
    val downloadedBytes: Long,
    val totalBytes: Long,
)
