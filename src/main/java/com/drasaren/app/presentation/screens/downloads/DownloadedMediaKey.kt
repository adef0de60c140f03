/*
 * Keys each row by mediaType and tmdbId, joined with an underscore.
 */
package com.drasaren.app.presentation.screens.downloads

internal val DownloadedMediaKey: (DownloadedMediaItemUi) -> String = { "${it.entity.mediaType}_${it.entity.tmdbId}" }
