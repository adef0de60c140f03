/*
 * Drives the player screen: route arguments from the saved state seed a single PlayerUiState flow,
 * and every method publishes changes by copying that state. On creation it loads catalog details,
 * falling back to offline metadata, and loads comments alongside; it also resolves a stream in
 * "vf", preferring a downloaded file over the playback repository. For TV content, the season's
 * episode list and the previous and next episodes are recomputed after details arrive and after
 * each resolved source. playEpisode clears the old neighbours, reloads the season and resolves
 * again. Progress is written to the library only for non-local playback and only once details
 * exist.
 */
package com.drasaren.app.presentation.screens.player

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drasaren.app.core.userMessage
import com.drasaren.app.data.repository.CatalogRepository
import com.drasaren.app.data.repository.DownloadRepository
import com.drasaren.app.data.repository.LibraryRepository
import com.drasaren.app.data.repository.PlaybackRepository
import com.drasaren.app.domain.model.EpisodeItem
import com.drasaren.app.domain.model.MediaDetails
import com.drasaren.app.domain.model.MediaType
import com.drasaren.app.domain.model.SeasonSummary
import com.drasaren.app.domain.model.StreamSource
import com.google.gson.Gson
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class PlayerViewModel @Inject constructor(
    private val playbackRepository: PlaybackRepository,
    private val catalogRepository: CatalogRepository,
    private val libraryRepository: LibraryRepository,
    private val downloadRepository: DownloadRepository,
    savedStateHandle: SavedStateHandle
) : ViewModel() {
    /**
     * Holds the latest lookup started by refreshEpisodeNeighbors, so a newer lookup cancels an
     * older one; the lookup in onPlaybackEnded is not tracked here.
     */
    private var nextLookupJob: Job? = null
    /**
     * Only one resolution runs at a time, so a slower result for an earlier episode or language
     * cannot overwrite the current source.
     */
    private var resolveJob: Job? = null
    /**
     * A missing or non-numeric id becomes 0, and every repository call then uses 0.
     */
    val mediaId: Int = savedStateHandle.get<String>("id")?.toIntOrNull() ?: 0
    val mediaType: MediaType = MediaType.from(savedStateHandle.get("type"))
    /**
     * Season and episode default to 1 even for movies, and these values still reach the download
     * and playback lookups in resolve.
     */
    private val initialSeason: Int = savedStateHandle.get<String>("season")?.toIntOrNull() ?: 1
    private val initialEpisode: Int = savedStateHandle.get<String>("episode")?.toIntOrNull() ?: 1
    /**
     * Read once by consumeStartSeconds, and overwritten by playEpisode.
     */
    var startSeconds: Int = savedStateHandle.get<String>("start")?.toIntOrNull() ?: 0
        private set
    /**
     * selectedSeason starts equal to the playing season, and the first tab is SEASON for TV and
     * DETAILS otherwise.
     */
    private val _state = MutableStateFlow(
        PlayerUiState(
            season = initialSeason,
            episode = initialEpisode,
            selectedSeason = initialSeason,
            selectedTab = if (mediaType == MediaType.TV) PlayerTab.SEASON else PlayerTab.DETAILS
        )
    )
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()
    /**
     * Both start together, so resolve may finish before details exist; its neighbour refresh then
     * yields null neighbours until loadCatalogSideData refreshes them again.
     */
    init { loadCatalogSideData(); resolve("vf") }

    private fun loadCatalogSideData() {
        viewModelScope.launch {
            val details = withContext(Dispatchers.IO) {
                val metadata = if (mediaType == MediaType.MOVIE) catalogRepository.movie(mediaId) else catalogRepository.tv(mediaId)
                // When the online call fails, offline metadata is used instead; if there is none,
                // details stays null, which makes the neighbour lookups return null and
                // saveProgress skip.
                metadata.getOrElse {
                    val offline = downloadRepository.getOfflineMetadata(mediaId, mediaType)
                    if (offline != null) {
                        // Seasons are built from seasonCount alone, so a count of 3 gives seasons
                        // 1, 2 and 3 named "Saison 1" to "Saison 3"; a failure while parsing
                        // genresJson gives an empty genre list.
                        MediaDetails(
                            id = offline.tmdbId,
                            mediaType = MediaType.from(offline.mediaType),
                            title = offline.title,
                            overview = offline.overview,
                            posterUrl = offline.posterPath?.let { "drasaren://offline$it" },
                            backdropUrl = null,
                            genres = runCatching { Gson().fromJson(offline.genresJson, Array<String>::class.java).toList() }.getOrDefault(emptyList()),
                            rating = offline.rating,
                            year = offline.year,
                            runtimeMinutes = offline.runtimeMinutes,
                            cast = emptyList(),
                            seasons = offline.seasonCount?.let { count ->
                                List(count) { index -> SeasonSummary(index + 1, "Saison ${index + 1}", null, null, 0) }
                            } ?: emptyList(),
                            seasonCount = offline.seasonCount ?: 0,
                            similar = emptyList(),
                            trailerKey = null
                        )
                    } else {
                        null
                    }
                }
            }
            // Details must be in state before the season load and neighbour lookups, because
            // findNextEpisode and findPreviousEpisode read the season list from them.
            _state.value = _state.value.copy(details = details)
            // With loadOnly false, the neighbours are refreshed again once this season's episodes
            // have arrived.
            if (mediaType == MediaType.TV) selectSeason(_state.value.season, loadOnly = false)
            // For movies this clears the neighbours; for TV it replaces any lookup still running.
            refreshEpisodeNeighbors()
        }
        viewModelScope.launch {
            // Any exception from the comments call leaves an empty list rather than failing the
            // screen.
            val comments = runCatching { libraryRepository.comments(mediaId) }.getOrDefault(emptyList())
            _state.value = _state.value.copy(comments = comments)
        }
    }
    fun selectTab(tab: PlayerTab) { _state.value = _state.value.copy(selectedTab = tab) }
    /**
     * Browsing a season passes loadOnly true; changing the playing season passes false so the
     * neighbours follow the new list.
     */
    fun selectSeason(seasonNumber: Int, loadOnly: Boolean = true) {
        // Setting episodesLoading here makes episodesOfSeason skip its cached-list shortcut, so
        // the season is always fetched again.
        _state.value = _state.value.copy(selectedSeason = seasonNumber, episodesLoading = true)
        viewModelScope.launch {
            val seasonEpisodes = withContext(Dispatchers.IO) {
                episodesOfSeason(seasonNumber)
            }
            // A slower answer for a season that is no longer selected is dropped.
            if (_state.value.selectedSeason == seasonNumber) _state.value = _state.value.copy(
                episodes = seasonEpisodes,
                episodesLoading = false
            )
            // This runs even when the answer above was dropped for a stale season.
            if (!loadOnly) {
                refreshEpisodeNeighbors()
            }
        }
    }
    fun resolve(language: String) {
        // Cancelling here drops an unfinished lookup for the previous episode or language.
        resolveJob?.cancel()
        // Captured before launching so the lookup targets the episode selected at call time, even
        // if state changes meanwhile.
        val currentSeason = _state.value.season
        val currentEpisode = _state.value.episode
        // Clears the old source and error and hides the next-episode prompt while the new lookup
        // runs.
        _state.value = _state.value.copy(language = language, loading = true, message = null, source = null, showNextEpisodePrompt = false)
        resolveJob = viewModelScope.launch {
            // Check for local offline file first
            val offlinePath = withContext(Dispatchers.IO) {
                downloadRepository.getDownloadedVideoPath(mediaId, mediaType, currentSeason, currentEpisode)
            }

            // A downloaded file wins over any online source and needs no network.
            if (offlinePath != null) {
                // Play the local file
                val fileUri = if (offlinePath.startsWith("file://")) offlinePath else "file://$offlinePath"
                _state.value = _state.value.copy(
                    loading = false,
                    source = StreamSource(
                        streamUrl = fileUri,
                        language = language,
                        subtitles = emptyList()
                    ),
                    message = null,
                    isLocal = true
                )
                // The neighbours are refreshed here because isLocal changes how findNextEpisode
                // and findPreviousEpisode choose.
                refreshEpisodeNeighbors()
                return@launch
            }

            // withTimeoutOrNull gives null after 95 seconds, which keeps a timeout apart from a
            // failed Result.
            val sourceResult = withTimeoutOrNull(95_000L) {
                playbackRepository.resolve(
                    tmdbId = mediaId,
                    type = mediaType,
                    season = currentSeason,
                    episode = currentEpisode,
                    language = language
                )
            }
            if (sourceResult == null) {
                _state.value = _state.value.copy(
                    loading = false,
                    source = null,
                    message = "La recherche du flux a pris trop de temps. Réessayez dans un instant.",
                    isLocal = false
                )
            } else sourceResult
                .onSuccess {
                    _state.value = _state.value.copy(loading = false, source = it, isLocal = false)
                    refreshEpisodeNeighbors()
                }
                .onFailure {
                    // The text comes from the error's userMessage, given the language-specific
                    // unavailable message as its argument.
                    _state.value = _state.value.copy(
                        loading = false,
                        source = null,
                        message = it.userMessage(unavailableMessage(language)),
                        isLocal = false
                    )
                }
        }
    }

    /**
     * Returns the start position once, and gives 0 on later calls until playEpisode sets a new
     * value.
     */
    fun consumeStartSeconds(): Int {
        val seconds = startSeconds
        startSeconds = 0
        return seconds
    }
    fun playEpisode(season: Int, episode: Int, start: Int = 0) {
        // The new start position is consumed later through consumeStartSeconds.
        startSeconds = start
        _state.value = _state.value.copy(
            season = season,
            episode = episode,
            selectedSeason = season,
            showNextEpisodePrompt = false,
            selectedTab = PlayerTab.SEASON,
            // Neighbours of the previous episode are stale until refreshed for this one.
            nextEpisode = null,
            previousEpisode = null
        )
        // selectSeason reloads the list and refreshes the neighbours, and resolve reads the season
        // and episode set just above and keeps the current language.
        selectSeason(season, loadOnly = false)
        resolve(_state.value.language)
    }

    fun playNextEpisode() {
        // Does nothing when no next episode is known.
        val nextEpisode = _state.value.nextEpisode ?: return
        playEpisode(nextEpisode.season, nextEpisode.episode.episodeNumber, 0)
    }

    fun playPreviousEpisode() {
        val previousEpisode = _state.value.previousEpisode ?: return
        playEpisode(previousEpisode.season, previousEpisode.episode.episodeNumber, 0)
    }

    fun dismissNextEpisodePrompt() {
        _state.value = _state.value.copy(showNextEpisodePrompt = false)
    }

    /**
     * Movies never get a prompt, and an already visible prompt is not recomputed.
     */
    fun onPlaybackEnded() {
        if (mediaType != MediaType.TV) return
        if (_state.value.showNextEpisodePrompt) return
        viewModelScope.launch {
            // The suspending form is awaited so the decision below uses fresh neighbours.
            refreshEpisodeNeighborsNow()
            val nextEpisode = _state.value.nextEpisode ?: return@launch
            _state.value = _state.value.copy(nextEpisode = nextEpisode, showNextEpisodePrompt = true)
        }
    }
    fun onCommentDraftChange(value: String) { _state.value = _state.value.copy(commentDraft = value) }
    /**
     * The trimmed draft is posted; an empty draft or a post already in flight is ignored.
     */
    fun postComment() {
        val draft = _state.value.commentDraft.trim()
        if (draft.isEmpty() || _state.value.postingComment) return
        _state.value = _state.value.copy(postingComment = true)
        viewModelScope.launch {
            libraryRepository.postComment(mediaId, mediaType, draft)
            // Comments are fetched again after posting so the list includes the new entry.
            val comments = withContext(Dispatchers.IO) { libraryRepository.comments(mediaId) }
            _state.value = _state.value.copy(commentDraft = "", postingComment = false, comments = comments)
        }
    }
    fun saveProgress(positionSeconds: Int, durationSeconds: Int) {
        // Local playback and missing details both skip saving.
        if (_state.value.isLocal) return // No progress is saved for local files
        val details = _state.value.details ?: return
        val season = _state.value.season
        val episode = _state.value.episode

        // NonCancellable lets the save finish even when viewModelScope is cancelled as the screen
        // closes, and runCatching discards any error.
        viewModelScope.launch(NonCancellable) {
            runCatching {
                // The poster keeps only its last path segment with a leading slash, so
                // .../w500/abc.jpg becomes /abc.jpg; season and episode are null except for TV.
                libraryRepository.saveProgress(
                    mediaId = mediaId,
                    type = mediaType,
                    title = details.title,
                    posterPath = details.posterUrl?.substringAfterLast('/')?.let { "/$it" },
                    positionSeconds = positionSeconds,
                    durationSeconds = durationSeconds,
                    season = season.takeIf { mediaType == MediaType.TV },
                    episode = episode.takeIf { mediaType == MediaType.TV }
                )
            }
        }
    }

    /**
     * Fire-and-forget wrapper around refreshEpisodeNeighborsNow that tracks its job for
     * cancellation.
     */
    private fun refreshEpisodeNeighbors() {
        if (mediaType != MediaType.TV) {
            _state.value = _state.value.copy(nextEpisode = null, previousEpisode = null)
            return
        }
        nextLookupJob?.cancel()
        nextLookupJob = viewModelScope.launch {
            refreshEpisodeNeighborsNow()
        }
    }

    private suspend fun refreshEpisodeNeighborsNow() {
        if (mediaType != MediaType.TV) {
            _state.value = _state.value.copy(nextEpisode = null, previousEpisode = null)
            return
        }
        // Makes sure the playing season's list is loaded before the neighbour search.
        ensureSeasonEpisodesLoaded(_state.value.season)
        val nextEpisode = withContext(Dispatchers.IO) {
            findNextEpisode()
        }
        val previousEpisode = withContext(Dispatchers.IO) {
            findPreviousEpisode()
        }
        _state.value = _state.value.copy(nextEpisode = nextEpisode, previousEpisode = previousEpisode)
    }

    /**
     * The season counts as loaded when it is the selected one and its list contains the current
     * episode number; otherwise it is fetched and becomes the selected season, which replaces the
     * displayed list.
     */
    private suspend fun ensureSeasonEpisodesLoaded(seasonNumber: Int) {
        val current = _state.value
        val hasLoadedSeason = current.selectedSeason == seasonNumber && current.episodes.any { it.episodeNumber == current.episode }
        if (hasLoadedSeason) return
        val seasonEpisodes = withContext(Dispatchers.IO) { episodesOfSeason(seasonNumber) }
        _state.value = _state.value.copy(
            selectedSeason = seasonNumber,
            episodes = seasonEpisodes,
            episodesLoading = false
        )
    }

    private suspend fun episodesOfSeason(seasonNumber: Int): List<EpisodeItem> {
        // The cache is used only for the selected season, when no load is pending and the list is
        // not empty.
        if (_state.value.selectedSeason == seasonNumber && !_state.value.episodesLoading && _state.value.episodes.isNotEmpty()) {
            return _state.value.episodes
        }
        val onlineEpisodes = catalogRepository.episodes(mediaId, seasonNumber).getOrNull()
        // An empty online list also falls back to the offline episodes.
        if (!onlineEpisodes.isNullOrEmpty()) return onlineEpisodes
        val offlineEpisodes = downloadRepository.getOfflineEpisodes(mediaId, seasonNumber)
        return offlineEpisodes.map {
            EpisodeItem(
                episodeNumber = it.episodeNumber,
                name = it.name,
                overview = it.overview,
                stillUrl = it.stillLocalPath?.let { path -> "file://$path" },
                runtime = it.runtimeMinutes
            )
        }
    }

    /**
     * Online, it picks the smallest episode number above the current one, so with episodes 1, 2
     * and 4 and current 2 it picks 4; failing that, it picks the lowest episode of the nearest
     * later season in details.
     */
    internal suspend fun findNextEpisode(): NextEpisodeInfo? {
        val details = _state.value.details ?: return null
        val currentSeason = _state.value.season
        val currentEpisode = _state.value.episode
        // For local playback only the exact next number counts and it must be downloaded;
        // otherwise the nearest later season's lowest downloaded episode is used.
        if (_state.value.isLocal) {
            val nextEpisodeNumber = currentEpisode + 1
            val currentSeasonEpisodes = episodesOfSeason(currentSeason)
            val nextEpisode = currentSeasonEpisodes.firstOrNull { it.episodeNumber == nextEpisodeNumber }
            if (nextEpisode != null && isEpisodePlayable(currentSeason, nextEpisodeNumber, requireDownloaded = true)) {
                return NextEpisodeInfo(season = currentSeason, episode = nextEpisode)
            }
            val nextSeason = details.seasons.filter { it.seasonNumber > currentSeason }.minByOrNull { it.seasonNumber } ?: return null
            return episodesOfSeason(nextSeason.seasonNumber)
                .sortedBy { it.episodeNumber }
                .firstOrNull { isEpisodePlayable(nextSeason.seasonNumber, it.episodeNumber, requireDownloaded = true) }
                ?.let { NextEpisodeInfo(season = nextSeason.seasonNumber, episode = it) }
        }
        val currentSeasonEpisodes = episodesOfSeason(currentSeason)
        val nextEpisode = currentSeasonEpisodes
            .asSequence()
            .filter { it.episodeNumber > currentEpisode }
            .minByOrNull { it.episodeNumber }
        if (nextEpisode != null) {
            return NextEpisodeInfo(season = currentSeason, episode = nextEpisode)
        }

        // For online playback, the next season's episode is not checked for a download.
        val nextSeason = details.seasons.filter { it.seasonNumber > currentSeason }.minByOrNull { it.seasonNumber } ?: return null
        return episodesOfSeason(nextSeason.seasonNumber)
            .minByOrNull { it.episodeNumber }
            ?.let { NextEpisodeInfo(season = nextSeason.seasonNumber, episode = it) }
    }

    /**
     * Searches downward from the current episode, then in the nearest earlier season from its
     * highest episode. Online, the first candidate always qualifies. For local playback a
     * candidate must be downloaded.
     */
    internal suspend fun findPreviousEpisode(): NextEpisodeInfo? {
        val details = _state.value.details ?: return null
        val currentSeason = _state.value.season
        val currentEpisode = _state.value.episode
        val isOffline = _state.value.isLocal

        val currentSeasonEpisodes = episodesOfSeason(currentSeason)
        val previousInCurrentSeason = currentSeasonEpisodes
            .asSequence()
            .filter { it.episodeNumber < currentEpisode }
            .sortedByDescending { it.episodeNumber }
        for (candidate in previousInCurrentSeason) {
            if (isEpisodePlayable(currentSeason, candidate.episodeNumber, requireDownloaded = isOffline)) {
                return NextEpisodeInfo(season = currentSeason, episode = candidate)
            }
            // For local playback only the nearest lower episode is tried; for example, with
            // current 5 and episode 4 not downloaded, the search moves straight to the previous
            // season.
            if (isOffline) break
        }

        // Earlier seasons come only from details, so a season missing from that list is never
        // searched.
        val previousSeason = details.seasons.filter { it.seasonNumber < currentSeason }.maxByOrNull { it.seasonNumber } ?: return null
        for (candidate in episodesOfSeason(previousSeason.seasonNumber).sortedByDescending { it.episodeNumber }) {
            if (isEpisodePlayable(previousSeason.seasonNumber, candidate.episodeNumber, requireDownloaded = isOffline)) {
                return NextEpisodeInfo(season = previousSeason.seasonNumber, episode = candidate)
            }
            // For local playback only the previous season's highest episode is tried.
            if (isOffline) return null
        }
        return null
    }

    /**
     * An episode with a downloaded file is always playable; without one it is playable only when
     * no download is required.
     */
    private suspend fun isEpisodePlayable(season: Int, episodeNumber: Int, requireDownloaded: Boolean): Boolean {
        if (downloadRepository.getDownloadedVideoPath(mediaId, mediaType, season, episodeNumber) != null) return true
        return !requireDownloaded
    }
}
