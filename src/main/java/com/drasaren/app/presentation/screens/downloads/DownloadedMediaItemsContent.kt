/*
 * Builds one row of the downloads list for a lazy-list index. It looks up the item, wraps its
 * play, delete, pause-toggle and cancel actions in closures, and passes them to
 * DownloadedMediaRow. An item whose mediaType equals MediaType.MOVIE.value is treated as a movie,
 * and any other value takes the series path.
 */
package com.drasaren.app.presentation.screens.downloads

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.drasaren.app.domain.model.MediaType

/**
 * Content of one downloaded-media row in the downloads list.
 */
internal class DownloadedMediaItemsContent(
    private val items: List<DownloadedMediaItemUi>,
    private val onPlayMedia: (MediaType, Int) -> Unit,
    private val onSeriesClick: (Int) -> Unit,
    private val viewModel: DownloadsViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws IndexOutOfBoundsException when index is outside items, so the caller must take
        // its indices from this same list.
        val media: DownloadedMediaItemUi = items[index]
        // Movies start playback directly; series open their detail screen.
        val play: () -> Unit = remember(media, onPlayMedia, onSeriesClick) {
            {
                if (media.entity.mediaType == MediaType.MOVIE.value) {
                    onPlayMedia(MediaType.MOVIE, media.entity.tmdbId)
                } else {
                    onSeriesClick(media.entity.tmdbId)
                }
            }
        }
        // Unlike play, these three closures are not remembered and are rebuilt on every
        // recomposition.
        val remove: () -> Unit = {
            if (media.entity.mediaType == MediaType.MOVIE.value) {
                viewModel.deleteMovie(media.entity.tmdbId)
            } else {
                viewModel.deleteSeries(media.entity.tmdbId)
            }
        }
        // Does nothing while activeKey is null; otherwise it passes the key together with the
        // item's current isPaused value.
        val toggle: () -> Unit = {
            val key = media.activeKey
            if (key != null) {
                viewModel.togglePause(key, media.isPaused)
            }
        }
        val cancel: () -> Unit = {
            val key = media.activeKey
            if (key != null) {
                viewModel.cancelDownload(key)
            }
        }
        DownloadedMediaRow(
            media,
            play,
            remove,
            toggle,
            cancel,
        )
    }
}
