/*
 * Downloads one TV episode for a series, making up to three attempts. Each attempt shows starting
 * progress, ensures the series row exists, saves the still image and stores a DOWNLOADING episode
 * row. It then resolves the stream under a shared mutex and downloads it under a semaphore permit,
 * mirroring progress into the map and the row. On success the row becomes COMPLETED and the series
 * size is recomputed. Cancellation propagates at once, and other failures wait before retrying.
 */
package com.drasaren.app.data.repository

import android.util.Log
import com.drasaren.app.data.local.entity.DownloadedEpisodeEntity
import com.drasaren.app.domain.model.EpisodeItem
import com.drasaren.app.domain.model.MediaDetails
import com.drasaren.app.domain.model.MediaType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * Téléchargement d'un épisode isolé, avec jusqu'à trois tentatives espacées.
 */
internal suspend fun DownloadRepository.runEpisodeDownloadJob(
    seasonNumber: Int,
    episode: EpisodeItem,
    key: String,
    seriesDetails: MediaDetails,
) {
    val maxRetries = 3
    var attempt = 0

    while (attempt < maxRetries) {
        // Incremented before the try, so attempts are numbered 1 to 3 in logs and in the retry
        // delay.
        attempt++
        try {
            Log.i(
                "DownloadRepository",
                "Démarrage téléchargement S${seasonNumber}E${episode.episodeNumber} : ${episode.name} (tentative $attempt)",
            )
            // Builds a new map with `+` instead of mutating the current one, so the progress shows
            // a small nonzero start.
            _downloadProgressMap.value = _downloadProgressMap.value + (key to 0.05f)
            startForegroundServiceIfNeeded()
            ensureSeriesMediaEntity(seriesDetails)

            // Read before downloading; if no series row is found, the size update at the end is
            // skipped.
            val existingSeries = downloadDao.getMedia(seriesDetails.id, MediaType.TV.value)
            val stillLocal = storageManager.saveImageLocally(episode.stillUrl, "still_${seriesDetails.id}_s${seasonNumber}_e${episode.episodeNumber}.jpg")

            val episodeProcessing = DownloadedEpisodeEntity(
                mediaId = seriesDetails.id,
                seasonNumber = seasonNumber,
                episodeNumber = episode.episodeNumber,
                name = episode.name,
                overview = episode.overview,
                stillLocalPath = stillLocal,
                localFilePath = null,
                runtimeMinutes = episode.runtime,
                status = "DOWNLOADING",
                progress = 0.05f,
                sizeBytes = 0L,
            )
            downloadDao.upsertEpisode(episodeProcessing)

            // The mutex lets only one job resolve a stream at a time; getOrThrow turns a failed
            // result into an exception that counts as a failed attempt.
            val source = streamResolveMutex.withLock {
                playbackRepository.resolve(seriesDetails.id, MediaType.TV, seasonNumber, episode.episodeNumber).getOrThrow()
            }

            var pipelineSucceeded = false
            // The semaphore limits how many downloads run at once, and the pause flag for this key
            // goes to the downloader.
            val downloadRes = streamDownloadSemaphore.withPermit {
                val pauseFlag = pauseFlagFor(key)
                streamDownloader.downloadStream(source.streamUrl, mediaType = MediaType.TV.value, tmdbId = seriesDetails.id, season = seasonNumber, episode = episode.episodeNumber, pauseFlow = pauseFlag) { progress ->
                    // Progress reported after completion is ignored
                    if (pipelineSucceeded) return@downloadStream
                    reportProgress(key, progress)
                    // Each progress copy keeps status DOWNLOADING and a null file path.
                    downloadDao.upsertEpisode(episodeProcessing.copy(progress = progress.progress))
                }.getOrThrow()
            }
            // Set once downloadStream returns, so late callbacks cannot overwrite the COMPLETED
            // row.
            pipelineSucceeded = true
            _downloadProgressMap.value = _downloadProgressMap.value + (key to 1f)

            val completedEpisode = episodeProcessing.copy(
                stillLocalPath = stillLocal,
                localFilePath = downloadRes.localFilePath,
                status = "COMPLETED",
                progress = 1f,
                sizeBytes = downloadRes.sizeBytes,
                downloadedAt = System.currentTimeMillis(),
            )
            downloadDao.upsertEpisode(completedEpisode)

            val allEpisodes = downloadDao.getEpisodesForSeries(seriesDetails.id)
            // Sums every stored episode of the series, and rows still downloading add 0.
            val totalSeriesSize = allEpisodes.sumOf { it.sizeBytes }
            existingSeries?.let {
                downloadDao.upsertMedia(it.copy(sizeBytes = totalSeriesSize))
            }

            notifyCompleted("${seriesDetails.title} · S${seasonNumber}E${episode.episodeNumber}")
            Log.i("DownloadRepository", "Téléchargement épisode terminé : S${seasonNumber}E${episode.episodeNumber}")
            return

        } catch (ex: CancellationException) {
            // Rethrown so that cancelling the job skips both the retry and the FAILED marking.
            throw ex
        } catch (ex: Exception) {
            Log.e("DownloadRepository", "Échec téléchargement épisode S${seasonNumber}E${episode.episodeNumber} (tentative $attempt)", ex)
            if (attempt >= maxRetries) {
                // Reads the stored row, since the failure may come before the first upsert; if no
                // row exists, nothing is marked.
                downloadDao.getEpisode(seriesDetails.id, seasonNumber, episode.episodeNumber)?.let { failedEntity ->
                    downloadDao.upsertEpisode(failedEntity.copy(status = "FAILED", progress = 0f))
                }
            } else {
                // Waits 2 s after the first failure and 4 s after the second.
                delay(2_000 * attempt.toLong())
            }
        }
    }
}
