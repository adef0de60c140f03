/*
 * Runs offline downloads on its own IO scope and exposes three observable views of them: progress
 * fractions, byte counts and paused keys, each keyed by the movieKey or episodeKey string.
 * launchJob allows one active job per key and clears that key's progress, stats and pause state
 * when the job ends. StartMovieDownloadJob and runEpisodeDownloadJob do the transfer through the
 * internal members here. Deleting stops the key's job before files and rows go, and a series row
 * is removed along with its last episode. The read methods turn stored rows back into
 * MediaDetails, file URIs and size or quality labels.
 */
package com.drasaren.app.data.repository

import android.content.Context
import com.drasaren.app.data.local.dao.DownloadDao
import com.drasaren.app.data.local.entity.DownloadedCastEntity
import com.drasaren.app.data.local.entity.DownloadedEpisodeEntity
import com.drasaren.app.data.local.entity.DownloadedMediaEntity
import com.drasaren.app.data.local.storage.DownloadProgress
import com.drasaren.app.data.local.storage.DownloadStorageManager
import com.drasaren.app.data.local.storage.StreamDownloader
import com.drasaren.app.domain.model.CastMember
import com.drasaren.app.domain.model.EpisodeItem
import com.drasaren.app.domain.model.MediaDetails
import com.drasaren.app.domain.model.MediaType
import com.drasaren.app.domain.model.SeasonSummary
import com.drasaren.app.service.DownloadService
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore

/** Bytes received so far and expected total (0 while unknown) of an active download. */
data class DownloadStats(val downloadedBytes: Long, val totalBytes: Long)

/**
 * Offline downloads: starts the movie and episode jobs keyed by [movieKey]/[episodeKey], tracks
 * their progress and pause state, and serves the stored titles to the screens and the player.
 */
@Singleton
class DownloadRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val downloadDao: DownloadDao,
    internal val storageManager: DownloadStorageManager,
    internal val playbackRepository: PlaybackRepository,
    internal val streamDownloader: StreamDownloader,
) {
    /**
     * SupervisorJob keeps one failed download from cancelling the other downloads or the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds one job per key; the completion handler in launchJob removes the entry.
     */
    private val activeJobs = ConcurrentHashMap<String, Job>()
    /**
     * Flags are created on first use and never removed, so a key's flag outlives its jobs and is
     * reset to false by resumeDownload.
     */
    private val pauseFlags = ConcurrentHashMap<String, MutableStateFlow<Boolean>>()

    internal val gson = Gson()
    internal val streamResolveMutex = Mutex()
    /**
     * Two permits, so at most two holders of this semaphore run at the same time.
     */
    internal val streamDownloadSemaphore = Semaphore(2)

    /**
     * Internal so the download jobs can write to it through reportProgress.
     */
    internal val _downloadProgressMap = MutableStateFlow<Map<String, Float>>(emptyMap())
    val downloadProgressMap: StateFlow<Map<String, Float>> = _downloadProgressMap.asStateFlow()
    private val _downloadStatsMap = MutableStateFlow<Map<String, DownloadStats>>(emptyMap())
    val downloadStatsMap: StateFlow<Map<String, DownloadStats>> = _downloadStatsMap.asStateFlow()
    private val _pausedKeys = MutableStateFlow<Set<String>>(emptySet())
    val pausedKeys: StateFlow<Set<String>> = _pausedKeys.asStateFlow()

    /**
     * Example: id 42 gives "movie_42". cancelActiveDownload strips this prefix to recover the id.
     */
    fun movieKey(id: Int): String = "movie_$id"

    /** Same text as the episode row's itemId. */
    fun episodeKey(id: Int, season: Int, episode: Int): String = "tv_${id}_s${season}_e$episode"

    /**
     * True only while a job for the key is running; an unknown key gives false.
     */
    fun isDownloading(key: String): Boolean = activeJobs[key]?.isActive == true

    fun isPaused(key: String): Boolean = key in _pausedKeys.value

    /**
     * The per-key flag is what a running job can watch, and _pausedKeys is the set the screens
     * observe; both are changed together.
     */
    fun pauseDownload(key: String) {
        pauseFlagFor(key).value = true
        _pausedKeys.update { it + key }
    }

    fun resumeDownload(key: String) {
        pauseFlagFor(key).value = false
        _pausedKeys.update { it - key }
    }

    internal fun pauseFlagFor(key: String): MutableStateFlow<Boolean> =
        pauseFlags.getOrPut(key) { MutableStateFlow(false) }

    /** Feeds both maps from one progress report of the stream download. */
    internal fun reportProgress(key: String, p: DownloadProgress) {
        // Each call replaces the key's previous entry. The two maps are updated separately, so an
        // observer can briefly see new progress with old stats.
        _downloadProgressMap.update { it + (key to p.progress) }
        _downloadStatsMap.update { it + (key to DownloadStats(p.downloadedBytes, p.totalBytes)) }
    }

    fun startMovieDownload(details: MediaDetails) {
        val key = movieKey(details.id)
        // The job receives the repository and the launched coroutine scope.
        launchJob(key) { StartMovieDownloadJob(details, this@DownloadRepository, key)(this) }
    }

    fun startEpisodeDownload(details: MediaDetails, season: Int, episode: EpisodeItem) {
        val key = episodeKey(details.id, season, episode.episodeNumber)
        launchJob(key) { runEpisodeDownloadJob(season, episode, key, details) }
    }

    private fun launchJob(key: String, block: suspend CoroutineScope.() -> Unit) {
        // The lock makes the check and the insert one step, so two quick start calls for the same
        // key launch only one job.
        synchronized(activeJobs) {
            if (isDownloading(key)) return
            // A lazy start lets the job be stored and its completion handler attached before it
            // runs, so even a job that ends at once still finds its entry and is cleaned up.
            val job = scope.launch(start = CoroutineStart.LAZY, block = block)
            activeJobs[key] = job
            job.invokeOnCompletion {
                // A job started again for the same key keeps its own entries.
                if (activeJobs.remove(key, job)) {
                    // Finishing, failing and cancelling all clear the key's progress and stats and
                    // drop its pause state.
                    _downloadProgressMap.update { it - key }
                    _downloadStatsMap.update { it - key }
                    resumeDownload(key)
                }
            }
            job.start()
        }
    }

    /** Stops the download of [key] and discards what it stored. */
    fun cancelActiveDownload(key: String) {
        // Runs asynchronously, so the caller returns before the job stops. A key that matches an
        // episode row goes through deleteEpisode, which stops the job itself. Any other key is
        // treated as a movie key; if it does not parse after removing "movie_", only the job is
        // stopped.
        scope.launch {
            val episode = downloadDao.getEpisodeByItemId(key)
            if (episode != null) {
                deleteEpisode(episode.mediaId, episode.seasonNumber, episode.episodeNumber)
            } else {
                stopJob(key)
                key.removePrefix("movie_").toIntOrNull()?.let { deleteMovie(it) }
            }
        }
    }

    private suspend fun stopJob(key: String) {
        // Waits until the job has ended, so the file and row deletions that follow never overlap
        // its writes.
        activeJobs[key]?.cancelAndJoin()
    }

    internal fun startForegroundServiceIfNeeded() = DownloadService.start(context)

    internal fun notifyCompleted(title: String) = DownloadService.notifyCompleted(context, title)

    /** Stores the series row, its local images and cast once, before its episodes. */
    internal suspend fun ensureSeriesMediaEntity(details: MediaDetails) {
        val type = MediaType.TV.value
        // Returns early when the series row already exists, so images and cast are saved only for
        // the first episode of a series.
        if (downloadDao.getMedia(details.id, type) != null) return
        // The row starts as COMPLETED with progress 1 and size 0. deleteEpisode later sets
        // sizeBytes to the sum of the remaining episodes.
        downloadDao.upsertMedia(
            DownloadedMediaEntity(
                details.id, type, details.title, details.overview, details.year, details.rating,
                details.runtimeMinutes,
                storageManager.saveImageLocally(details.posterUrl, "poster_tv_${details.id}.jpg"),
                storageManager.saveImageLocally(details.backdropUrl, "backdrop_tv_${details.id}.jpg"),
                details.seasonCount, gson.toJson(details.genres), null, "COMPLETED", 1f, 0L,
            )
        )
        // Older cast rows are cleared first. At most 15 members are then stored, each with its
        // list index as order and a locally saved profile image.
        downloadDao.deleteCastForMedia(details.id, type)
        downloadDao.insertCast(details.cast.take(15).mapIndexed { index, member ->
            DownloadedCastEntity(
                details.id, type, member.name, member.character,
                storageManager.saveImageLocally(member.profileUrl, "cast_tv_${details.id}_$index.jpg"), index,
            )
        })
    }

    /** Keeps the season's episodes as PENDING rows (existing rows are left as they are). */
    suspend fun registerSeasonEpisodes(details: MediaDetails, season: Int, episodes: List<EpisodeItem>) {
        // The series row is created first, so the registered episodes always have a parent title.
        ensureSeriesMediaEntity(details)
        downloadDao.insertEpisodesIfAbsent(episodes.map {
            DownloadedEpisodeEntity(
                details.id, season, it.episodeNumber, it.name, it.overview, null, null, it.runtime,
                "PENDING", 0f, 0L,
            )
        })
    }

    suspend fun deleteMovie(id: Int) {
        stopJob(movieKey(id))
        deleteTitle(id, MediaType.MOVIE.value)
    }

    suspend fun deleteEpisode(mediaId: Int, seasonNumber: Int, episodeNumber: Int) {
        val key = episodeKey(mediaId, seasonNumber, episodeNumber)
        stopJob(key)
        // The still image path is read before the episode row is deleted, since it cannot be found
        // afterwards.
        storageManager.deleteFiles(listOf(downloadDao.getEpisodeByItemId(key)?.stillLocalPath))
        storageManager.deleteEpisodeFiles(MediaType.TV.value, mediaId, seasonNumber, episodeNumber)
        downloadDao.deleteEpisode(key)
        // If this was the last episode, the whole series is removed. Otherwise the series size is
        // recomputed from the episodes left.
        val remaining = downloadDao.getEpisodesForSeries(mediaId)
        if (remaining.isEmpty()) {
            deleteTitle(mediaId, MediaType.TV.value)
        } else {
            downloadDao.getMedia(mediaId, MediaType.TV.value)?.let { series ->
                downloadDao.upsertMedia(series.copy(sizeBytes = remaining.sumOf { it.sizeBytes }))
            }
        }
    }

    suspend fun deleteSeries(id: Int) {
        // The trailing underscore in the prefix keeps series 1 from matching the jobs of series
        // 12.
        activeJobs.keys.filter { it.startsWith("tv_${id}_") }.forEach { stopJob(it) }
        // Still image paths are collected before the episode rows are deleted.
        storageManager.deleteFiles(downloadDao.getEpisodesForSeries(id).map { it.stillLocalPath })
        downloadDao.deleteEpisodesForSeries(id)
        deleteTitle(id, MediaType.TV.value)
    }

    /** Removes the title row, its cast and every file of the title. */
    private suspend fun deleteTitle(id: Int, type: String) {
        // Paths are gathered before the rows are deleted. A missing media row contributes null
        // poster and backdrop paths.
        val media = downloadDao.getMedia(id, type)
        storageManager.deleteFiles(
            listOf(media?.posterPath, media?.backdropPath) + downloadDao.getCast(id, type).map { it.profileUrl }
        )
        storageManager.deleteTitle(type, id)
        downloadDao.deleteCastForMedia(id, type)
        downloadDao.deleteMedia(id, type)
    }

    fun getAllMediaFlow(): Flow<List<DownloadedMediaEntity>> = downloadDao.getAllMediaFlow()

    fun getMediaFlow(id: Int, type: MediaType): Flow<DownloadedMediaEntity?> = downloadDao.getMediaFlow(id, type.value)

    fun getEpisodesForSeriesFlow(id: Int): Flow<List<DownloadedEpisodeEntity>> = downloadDao.getEpisodesForSeriesFlow(id)

    suspend fun getOfflineMetadata(id: Int, type: MediaType): DownloadedMediaEntity? = downloadDao.getMedia(id, type.value)

    /** The stored title as details, with local images as file URIs. */
    suspend fun getOfflineMediaDetails(id: Int, type: MediaType): MediaDetails? {
        val media = downloadDao.getMedia(id, type.value) ?: return null
        val seasons = if (type == MediaType.TV) {
            // Seasons are rebuilt from the stored episode rows, so each season counts only its
            // stored episodes and has no poster or air date.
            downloadDao.getEpisodesForSeries(id).groupBy { it.seasonNumber }.map { (n, eps) ->
                SeasonSummary(n, "Saison $n", null, null, eps.size)
            }
        } else emptyList()
        // Genres are stored as a JSON array; JSON that cannot be read gives an empty list.
        // seasonCount prefers the stored count over the number of rebuilt seasons.
        return MediaDetails(
            id = id,
            title = media.title,
            mediaType = type,
            overview = media.overview,
            posterUrl = media.posterPath?.let(::fileUri),
            backdropUrl = media.backdropPath?.let(::fileUri),
            year = media.year,
            rating = media.rating,
            runtimeMinutes = media.runtimeMinutes,
            genres = runCatching { gson.fromJson(media.genresJson, Array<String>::class.java).toList() }
                .getOrDefault(emptyList()),
            cast = downloadDao.getCast(id, type.value).map { CastMember(it.name, it.character, it.profileUrl?.let(::fileUri)) },
            seasons = seasons,
            seasonCount = media.seasonCount ?: seasons.size,
            similar = emptyList(),
            trailerKey = null,
        )
    }

    suspend fun getOfflineEpisodes(id: Int, season: Int): List<DownloadedEpisodeEntity> =
        downloadDao.getEpisodesForSeason(id, season)

    /** Path of the completed download whose file is still on disk, else null. */
    suspend fun getDownloadedVideoPath(id: Int, type: MediaType, season: Int, episode: Int): String? {
        // Movies read the title row and episodes read the episode row. A missing row returns null
        // through the elvis after the if.
        val (status, path) = if (type == MediaType.MOVIE) {
            downloadDao.getMedia(id, type.value)?.let { it.status to it.localFilePath }
        } else {
            downloadDao.getEpisode(id, season, episode)?.let { it.status to it.localFilePath }
        } ?: return null
        // A path is returned only when the row is COMPLETED and the file still exists, so a file
        // removed from disk makes the title count as not downloaded.
        return path?.takeIf { status == "COMPLETED" && File(it).exists() }
    }

    suspend fun getPlayUri(itemId: String): String? {
        // Looks up episode rows only, so a movie key returns null.
        val ep = downloadDao.getEpisodeByItemId(itemId) ?: return null
        return getDownloadedVideoPath(ep.mediaId, MediaType.TV, ep.seasonNumber, ep.episodeNumber)?.let(::fileUri)
    }

    /**
     * A size of zero or less gives an empty string.
     */
    suspend fun getFormattedSize(itemId: String): String =
        downloadDao.getEpisodeByItemId(itemId)?.takeIf { it.sizeBytes > 0 }?.let { formatSize(it.sizeBytes) }.orEmpty()

    suspend fun getFormattedQuality(itemId: String): String {
        val path = downloadDao.getEpisodeByItemId(itemId)?.localFilePath ?: return ""
        // Example: "/x/ep.mp4" gives "MP4", a ".m3u8" playlist gives "HLS", and a path without a
        // dot gives an empty string.
        return if (path.endsWith(".m3u8")) "HLS" else path.substringAfterLast('.', "").uppercase()
    }

    suspend fun totalStorageBytes(): Long = storageManager.totalBytes()

    /**
     * Uses binary units. Example: 3 221 225 472 bytes gives "3,0 Go" with the French decimal
     * comma, 5 242 880 gives "5 Mo", 2 048 gives "2 Ko", 500 gives "1 Ko" because the Ko value is
     * at least 1, and zero or negative gives "0 Mo".
     */
    fun formatSize(bytes: Long): String = when {
        bytes >= 1L shl 30 -> String.format(Locale.FRANCE, "%.1f Go", bytes / (1L shl 30).toDouble())
        bytes >= 1L shl 20 || bytes <= 0L -> "${bytes.coerceAtLeast(0L) shr 20} Mo"
        else -> "${(bytes shr 10).coerceAtLeast(1)} Ko"
    }

    private fun fileUri(path: String) = "file://$path"
}
