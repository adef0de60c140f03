package com.drasaren.app.presentation.screens.downloads

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drasaren.app.data.local.entity.DownloadedEpisodeEntity
import com.drasaren.app.data.local.entity.DownloadedMediaEntity
import com.drasaren.app.data.repository.DownloadRepository
import com.drasaren.app.domain.model.MediaType
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * One title of the downloads list. [activeKey] is the download key of the running job (the movie,
 * or the series' episode being downloaded), null when no job runs for this title.
 */
data class DownloadedMediaItemUi(
    val entity: DownloadedMediaEntity,
    val activeKey: String?,
    val isPaused: Boolean,
    val progress: Float = entity.progress,
    val sizeFormatted: String = "",
)

@HiltViewModel
class DownloadsViewModel @Inject constructor(
    private val repository: DownloadRepository,
) : ViewModel() {

    val state: StateFlow<DownloadsUiState> = combine(
        mediaWithEpisodes(),
        repository.downloadProgressMap,
        repository.pausedKeys,
    ) { (media, episodes), progress, paused ->
        DownloadsUiState(
            items = media.map { toUi(it, episodes[it.tmdbId].orEmpty(), progress, paused) },
            totalStorageFormatted = repository.formatSize(repository.totalStorageBytes()),
        )
    }.flowOn(Dispatchers.IO)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DownloadsUiState(loading = true))

    fun deleteMovie(id: Int) {
        viewModelScope.launch { repository.deleteMovie(id) }
    }

    fun deleteSeries(id: Int) {
        viewModelScope.launch { repository.deleteSeries(id) }
    }

    fun togglePause(key: String, isPaused: Boolean) {
        if (isPaused) repository.resumeDownload(key) else repository.pauseDownload(key)
    }

    fun cancelDownload(key: String) {
        repository.cancelActiveDownload(key)
    }

    /** Every downloaded title with, for series, their episode rows (keyed by series id). */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun mediaWithEpisodes(): Flow<Pair<List<DownloadedMediaEntity>, Map<Int, List<DownloadedEpisodeEntity>>>> =
        repository.getAllMediaFlow().flatMapLatest { media ->
            val series = media.filter { it.mediaType != MediaType.MOVIE.value }
            if (series.isEmpty()) {
                flowOf(media to emptyMap())
            } else {
                combine(series.map { repository.getEpisodesForSeriesFlow(it.tmdbId) }) { lists ->
                    media to series.indices.associate { series[it].tmdbId to lists[it] }
                }
            }
        }

    private fun toUi(
        entity: DownloadedMediaEntity,
        episodes: List<DownloadedEpisodeEntity>,
        progress: Map<String, Float>,
        paused: Set<String>,
    ): DownloadedMediaItemUi {
        val isMovie = entity.mediaType == MediaType.MOVIE.value
        // A row left DOWNLOADING by a killed job has no running job, hence no active key.
        val candidates = if (isMovie) {
            listOfNotNull(repository.movieKey(entity.tmdbId).takeIf { entity.status == DOWNLOADING })
        } else {
            episodes.filter { it.status == DOWNLOADING }
                .map { repository.episodeKey(it.mediaId, it.seasonNumber, it.episodeNumber) }
        }
        val key = candidates.firstOrNull { repository.isDownloading(it) }
        val size = if (isMovie || episodes.isEmpty()) entity.sizeBytes else episodes.sumOf { it.sizeBytes }
        return DownloadedMediaItemUi(
            entity = entity,
            activeKey = key,
            isPaused = key != null && key in paused,
            progress = key?.let { progress[it] } ?: entity.progress,
            sizeFormatted = repository.formatSize(size),
        )
    }

    private companion object {
        const val DOWNLOADING = "DOWNLOADING"
    }
}
