/*
 * Loads the offline details of one title from the saved-state "id" and "type", selects its first
 * season, and then keeps that season's locally stored episodes on screen, merged with remote
 * metadata into a single UI state flow. The download, pause, resume, cancel and delete actions
 * pass straight to DownloadRepository, identified by a key built from mediaId, season and episode.
 * Order matters: load stores the details before it calls selectSeason, because merged episodes
 * copy the poster from those details and downloadEpisode does nothing without them.
 */
package com.drasaren.app.presentation.screens.offline_detail

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drasaren.app.data.local.dao.DownloadDao
import com.drasaren.app.data.repository.CatalogRepository
import com.drasaren.app.data.repository.DownloadRepository
import com.drasaren.app.data.repository.DownloadStats
import com.drasaren.app.domain.model.EpisodeItem
import com.drasaren.app.domain.model.MediaType
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class OfflineDetailViewModel @Inject constructor(
    private val downloadRepository: DownloadRepository,
    private val downloadDao: DownloadDao,
    private val catalogRepository: CatalogRepository,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    /**
     * A missing or non-numeric "id" falls back to 0, which is then used for every lookup.
     */
    val mediaId: Int = savedStateHandle.get<String>("id")?.toIntOrNull() ?: 0
    val mediaType: MediaType = MediaType.from(savedStateHandle.get<String>("type"))

    private val _state = MutableStateFlow(OfflineDetailUiState())
    val state: StateFlow<OfflineDetailUiState> = _state.asStateFlow()

    val downloadProgressMap: StateFlow<Map<String, Float>> = downloadRepository.downloadProgressMap

    val pausedDownloadKeys: StateFlow<Set<String>> = downloadRepository.pausedKeys

    val downloadStatsMap: StateFlow<Map<String, DownloadStats>> = downloadRepository.downloadStatsMap

    /**
     * Holds the current season's fetch-and-collect coroutine so that a new selection can cancel it
     * and only one season's flow writes the episodes.
     */
    private var seasonJob: Job? = null

    init {
        load()
    }

    /**
     * The loading flag is raised before the old job is cancelled, so the previous episode list
     * stays in state until the new flow emits.
     */
    fun selectSeason(seasonNumber: Int) {
        _state.value = _state.value.copy(
            selectedSeason = seasonNumber,
            isEpisodesLoading = true,
        )
        seasonJob?.cancel()
        seasonJob = viewModelScope.launch {
            // Fetch remote episode metadata to enrich the local entries
            val remote = withContext(Dispatchers.IO) {
                // A null result means no remote data: names then fall back to the episode number
                // and overviews become empty.
                catalogRepository.getSeasonDetails(mediaId, seasonNumber, mediaType)?.episodes
            }

            // Observe the local Room flow uniquely for this season
            downloadDao.getEpisodesForSeasonFlow(mediaId, seasonNumber).collect { entities ->
                val merged = entities.map { ep ->
                    val meta = remote?.firstOrNull { it.episodeNumber == ep.episodeNumber }
                    // Matching uses episodeNumber; for example, local episode 3 with a blank or
                    // missing remote name is shown as "3".
                    OfflineEpisodeUi(
                        episodeNumber = ep.episodeNumber,
                        name = meta?.name?.ifBlank { null } ?: ep.episodeNumber.toString(),
                        overview = meta?.overview ?: "",
                        stillUrl = meta?.stillUrl,
                        runtime = meta?.runtime,
                        downloadStatus = ep.status,
                        playableUri = downloadRepository.getPlayUri(ep.itemId),
                        sizeFormatted = downloadRepository.getFormattedSize(ep.itemId),
                        qualityFormatted = downloadRepository.getFormattedQuality(ep.itemId),
                        posterUrl = _state.value.details?.posterUrl,
                    )
                }

                // The collect call keeps running for as long as the job lives, and each Room
                // emission replaces the entire episode list.
                _state.value = _state.value.copy(episodes = merged, isEpisodesLoading = false)
            }
        }
    }

    fun downloadEpisode(episodeUi: OfflineEpisodeUi) {
        // Does nothing until load has stored details; the season is the one currently selected.
        val details = _state.value.details ?: return
        val seasonNumber = _state.value.selectedSeason
        val episodeItem = EpisodeItem(
            episodeNumber = episodeUi.episodeNumber,
            name = episodeUi.name,
            overview = episodeUi.overview,
            stillUrl = episodeUi.stillUrl,
            runtime = episodeUi.runtime
        )
        viewModelScope.launch {
            // The episode is registered before its download starts; a failure in either call is
            // logged and not rethrown.
            runCatching {
                downloadRepository.registerSeasonEpisodes(details, seasonNumber, listOf(episodeItem))
                downloadRepository.startEpisodeDownload(details, seasonNumber, episodeItem)
            }.onFailure {
                Log.e(TAG, "Échec du lancement du téléchargement depuis l'espace offline", it)
            }
        }
    }

    fun deleteEpisode(season: Int, episode: Int) {
        viewModelScope.launch {
            downloadRepository.deleteEpisode(mediaId = mediaId, seasonNumber = season, episodeNumber = episode)
        }
    }

    /** [DownloadRepository.episodeKey] */
    fun episodeDownloadKey(seasonNumber: Int, episodeNumber: Int): String =
        downloadRepository.episodeKey(mediaId, seasonNumber, episodeNumber)

    fun isDownloadJobActive(key: String): Boolean = downloadRepository.isDownloading(key)

    /**
     * Whether to pause or resume depends on the repository's current paused state for this key.
     */
    fun toggleEpisodePause(seasonNumber: Int, episodeNumber: Int) {
        val key = episodeDownloadKey(seasonNumber, episodeNumber)
        if (downloadRepository.isPaused(key)) {
            downloadRepository.resumeDownload(key)
        } else {
            downloadRepository.pauseDownload(key)
        }
    }

    fun cancelEpisodeDownload(seasonNumber: Int, episodeNumber: Int) {
        downloadRepository.cancelActiveDownload(episodeDownloadKey(seasonNumber, episodeNumber))
    }

    private fun load() {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true)

            val details = downloadRepository.getOfflineMediaDetails(mediaId, mediaType)
            // Stops here with an error, so no season is selected and the episode list stays empty.
            if (details == null) {
                _state.value = _state.value.copy(isLoading = false, error = "Titre non trouvé dans les téléchargements.")
                return@launch
            }

            // A title with no seasons defaults to season 1.
            val firstSeason = details.seasons.firstOrNull()?.seasonNumber ?: 1
            _state.value = _state.value.copy(isLoading = false, details = details, selectedSeason = firstSeason)
            selectSeason(firstSeason)
        }
    }

    private companion object {
        const val TAG = "OfflineDetailViewModel"
    }
}
