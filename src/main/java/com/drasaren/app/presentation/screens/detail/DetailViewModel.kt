/*
 * Backs the title detail screen by reading the id and type from the navigation arguments, then
 * loading the catalog details, the resume position and the comments in three independent
 * coroutines. Each coroutine merges its result into one DetailUiState flow. Picking a season
 * fetches that season's episodes separately and drops replies that arrive after the selection has
 * changed. Favorite and comment actions go through the library repository and then update the
 * state. Download actions pass keys built from mediaId to the download repository, whose progress,
 * stats and paused-key flows are re-exposed here.
 */
package com.drasaren.app.presentation.screens.detail

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drasaren.app.data.local.entity.DownloadedEpisodeEntity
import com.drasaren.app.data.local.entity.DownloadedMediaEntity
import com.drasaren.app.data.repository.CatalogRepository
import com.drasaren.app.data.repository.DownloadRepository
import com.drasaren.app.data.repository.DownloadStats
import com.drasaren.app.data.repository.LibraryRepository
import com.drasaren.app.domain.model.EpisodeItem
import com.drasaren.app.domain.model.MediaItem
import com.drasaren.app.domain.model.MediaType
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class DetailViewModel @Inject constructor(
    private val catalogRepository: CatalogRepository,
    private val libraryRepository: LibraryRepository,
    private val downloadRepository: DownloadRepository,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    private companion object {
        const val TAG = "DetailViewModel"
    }

    /**
     * The id may arrive as a String, which is parsed, or already as an Int. For example, "42"
     * gives 42, while "abc" or any other type gives 0, which load rejects as invalid.
     */
    val mediaId: Int = (savedStateHandle.get<Any>("id") as? String)?.toIntOrNull()
        ?: savedStateHandle.get<Any>("id") as? Int
        ?: 0
    /**
     * The type is accepted either as its string value or as a MediaType, whose value is then
     * passed to MediaType.from.
     */
    val mediaType: MediaType = MediaType.from(
        savedStateHandle.get<Any>("type") as? String ?: (savedStateHandle.get<Any>("type") as? MediaType)?.value
    )

    /**
     * Every writer copies the current value and sets only its own fields, so the separate
     * coroutines launched by load fill the same state without clearing each other's results.
     */
    private val _state = MutableStateFlow(DetailUiState())
    val state: StateFlow<DetailUiState> = _state.asStateFlow()

    val downloadProgressMap: StateFlow<Map<String, Float>> = downloadRepository.downloadProgressMap
    val downloadStatsMap: StateFlow<Map<String, DownloadStats>> = downloadRepository.downloadStatsMap
    val pausedDownloadKeys: StateFlow<Set<String>> = downloadRepository.pausedKeys
    /**
     * Always queried as MOVIE whatever mediaType is. It holds null until the first emission and
     * keeps the upstream alive for 5 seconds after the last collector leaves.
     */
    val movieDownloadedEntity: StateFlow<DownloadedMediaEntity?> = downloadRepository
        .getMediaFlow(mediaId, MediaType.MOVIE)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    /**
     * Downloaded episodes stored under this mediaId. It starts as an empty list.
     */
    val seriesDownloadedEpisodes: StateFlow<List<DownloadedEpisodeEntity>> = downloadRepository
        .getEpisodesForSeriesFlow(mediaId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun isDownloadJobActive(key: String): Boolean = downloadRepository.isDownloading(key)

    /**
     * Loading starts as soon as the ViewModel is created, and refresh reruns the same three
     * requests.
     */
    init {
        load()
    }

    fun refresh() = load()

    private fun load() {
        // A non-positive id, including the 0 fallback, sets an error state and launches none of
        // the requests.
        if (mediaId <= 0) {
            _state.value = DetailUiState(isLoading = false, error = "Identifiant du titre invalide.")
            return
        }

        viewModelScope.launch {
            // The old error is cleared so a retry hides it. The favorite flag is read
            // synchronously from the favorites set, using a key made of the type value, a hyphen
            // and the id.
            _state.value = _state.value.copy(
                isLoading = true,
                error = null,
                isFavorite = libraryRepository.favoriteKeys.value.contains("${mediaType.value}-$mediaId")
            )

            // Online details with a timeout, falling back to the offline copy of a downloaded title
            val detailsResult = withContext(Dispatchers.IO) {
                // Both a timeout after 25 seconds and a failed result become null, so either one
                // falls through to the offline copy. Only when that copy is also null does the
                // error below appear.
                withTimeoutOrNull(25_000) {
                    catalogRepository.details(mediaId, mediaType)
                        .fold(
                            onSuccess = { it },
                            onFailure = { error ->
                                Log.e(TAG, "Chargement fiche $mediaType/$mediaId", error)
                                null
                            }
                        )
                } ?: downloadRepository.getOfflineMediaDetails(mediaId, mediaType)
            }

            if (detailsResult == null) {
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = "Fiche indisponible pour le moment. Vérifiez votre connexion puis réessayez."
                )
                return@launch
            }

            // A title with no seasons defaults to season 1.
            val firstSeason = detailsResult.seasons.firstOrNull()?.seasonNumber ?: 1
            _state.value = _state.value.copy(
                isLoading = false,
                details = detailsResult,
                error = null,
                selectedSeason = firstSeason
            )

            // Only TV titles load episodes, starting with the first listed season.
            if (mediaType == MediaType.TV) {
                selectSeason(firstSeason)
            }
        }

        viewModelScope.launch {
            // Uses the first history entry matching both the id, compared as a string, and the
            // type. A missing entry or any exception gives 0.
            val continuePosition = runCatching {
                libraryRepository.history()
                    .firstOrNull { it.mediaId == mediaId.toString() && it.mediaType == mediaType }
                    ?.progressSeconds ?: 0
            }.getOrDefault(0)
            _state.value = _state.value.copy(continueSeconds = continuePosition)
        }

        viewModelScope.launch {
            // A failed request leaves an empty list instead of an error.
            val comments = runCatching { libraryRepository.comments(mediaId) }
                .getOrDefault(emptyList())
            _state.value = _state.value.copy(comments = comments)
        }
    }

    fun selectSeason(seasonNumber: Int) {
        // The selection is written before the request starts, and the stale-reply check compares
        // against that value. Earlier episodes stay shown until the new list arrives, and a failed
        // request gives an empty list.
        _state.value = _state.value.copy(selectedSeason = seasonNumber, episodesLoading = true)
        viewModelScope.launch {
            val episodes = withContext(Dispatchers.IO) {
                catalogRepository.episodes(mediaId, seasonNumber).getOrDefault(emptyList())
            }
            // A slower answer for a season that is no longer selected is dropped.
            if (_state.value.selectedSeason != seasonNumber) return@launch
            _state.value = _state.value.copy(episodes = episodes, episodesLoading = false)
        }
    }

    fun toggleFavorite() {
        // Does nothing until details have loaded. The repository returns the new favorite state,
        // which is stored as returned instead of flipping the local flag.
        val details = _state.value.details ?: return
        viewModelScope.launch {
            val item = MediaItem(
                id = details.id,
                title = details.title,
                mediaType = details.mediaType,
                posterUrl = details.posterUrl,
                backdropUrl = details.backdropUrl,
                overview = details.overview,
                year = details.year,
                rating = details.rating
            )
            val isFavorite = libraryRepository.toggleFavorite(item)
            _state.value = _state.value.copy(isFavorite = isFavorite)
        }
    }

    fun onCommentDraftChange(value: String) {
        _state.value = _state.value.copy(commentDraft = value)
    }

    fun postComment() {
        val text = _state.value.commentDraft.trim()
        // A draft that is blank after trimming is ignored. Because postingComment is set
        // synchronously before the launch, a second tap while a post is pending is also ignored.
        if (text.isEmpty() || _state.value.postingComment) return
        _state.value = _state.value.copy(postingComment = true)
        viewModelScope.launch {
            // The list is fetched again after posting so it shows the comments as the repository
            // holds them. The draft is cleared only at that point.
            libraryRepository.postComment(mediaId, mediaType, text)
            val comments = withContext(Dispatchers.IO) {
                libraryRepository.comments(mediaId)
            }
            _state.value = _state.value.copy(
                comments = comments,
                commentDraft = "",
                postingComment = false
            )
        }
    }

    /**
     * The key identifies the movie's job for the cancel and pause calls below.
     */
    fun movieDownloadKey(): String = downloadRepository.movieKey(mediaId)

    fun episodeDownloadKey(seasonNumber: Int, episodeNumber: Int): String =
        downloadRepository.episodeKey(mediaId, seasonNumber, episodeNumber)

    /**
     * Requires loaded details and a MOVIE type. The download starts directly, without a coroutine.
     */
    fun downloadMovie() {
        val details = _state.value.details ?: return
        if (mediaType != MediaType.MOVIE) return
        downloadRepository.startMovieDownload(details)
    }

    fun deleteMovieDownload() {
        if (mediaType != MediaType.MOVIE) return
        viewModelScope.launch {
            downloadRepository.deleteMovie(mediaId)
        }
    }

    fun cancelMovieDownload() {
        if (mediaType != MediaType.MOVIE) return
        downloadRepository.cancelActiveDownload(movieDownloadKey())
    }

    /**
     * The season and episode list are read from the state before the launch, so the registration
     * uses the season shown at the tap even if the selection changes meanwhile. Registration
     * completes before the episode download starts.
     */
    fun downloadEpisode(episode: EpisodeItem) {
        val details = _state.value.details ?: return
        if (mediaType != MediaType.TV) return
        val season = _state.value.selectedSeason
        val episodes = _state.value.episodes
        viewModelScope.launch {
            downloadRepository.registerSeasonEpisodes(details, season, episodes)
            downloadRepository.startEpisodeDownload(details, season, episode)
        }
    }

    /**
     * Unlike the movie actions, this one does not check mediaType.
     */
    fun deleteEpisodeDownload(seasonNumber: Int, episodeNumber: Int) {
        viewModelScope.launch {
            downloadRepository.deleteEpisode(mediaId, seasonNumber, episodeNumber)
        }
    }

    fun toggleMoviePause() {
        if (mediaType != MediaType.MOVIE) return
        toggleDownloadPause(movieDownloadKey())
    }

    fun toggleEpisodePause(seasonNumber: Int, episodeNumber: Int) {
        toggleDownloadPause(episodeDownloadKey(seasonNumber, episodeNumber))
    }

    /**
     * Chooses resume or pause from the repository's current paused state for the key.
     */
    private fun toggleDownloadPause(key: String) {
        if (downloadRepository.isPaused(key)) {
            downloadRepository.resumeDownload(key)
        } else {
            downloadRepository.pauseDownload(key)
        }
    }

    fun cancelEpisodeDownload(seasonNumber: Int, episodeNumber: Int) {
        downloadRepository.cancelActiveDownload(episodeDownloadKey(seasonNumber, episodeNumber))
    }
}
