/*
 * Holds the downloads screen state; the defaults describe an empty list that is not loading.
 */
package com.drasaren.app.presentation.screens.downloads

data class DownloadsUiState(
    val loading: Boolean = false,
    val items: List<DownloadedMediaItemUi> = emptyList(),
    val totalStorageFormatted: String = "0 Mo",
)
