/*
 * Downloads one movie through the given DownloadRepository and retries the whole sequence up to
 * three times. Each attempt writes a DOWNLOADING row, saves the poster, backdrop and up to 15 cast
 * images locally, and resolves a stream under a mutex. It then downloads the stream while holding
 * a semaphore permit, mirroring progress into both the in-memory progress map under key and the
 * database row. On success the row becomes COMPLETED and a completion notice is sent; after the
 * third failure the stored row is set to FAILED with progress 0.
 */
package com.drasaren.app.data.repository

import android.util.Log
import com.drasaren.app.data.local.entity.DownloadedCastEntity
import com.drasaren.app.data.local.entity.DownloadedMediaEntity
import com.drasaren.app.domain.model.MediaDetails
import com.drasaren.app.domain.model.MediaType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * Télécharge un film avec retry automatique (jusqu'à 3 tentatives, délai croissant entre les tentatives).
 * En cas d'échec final, marque le téléchargement en FAILED.
 */
internal class StartMovieDownloadJob(
    private val details: MediaDetails,
    private val repository: DownloadRepository,
    private val key: String,
) {

    /**
     * Returns after the first attempt that succeeds; otherwise it loops until three attempts have
     * failed.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        val maxRetries = 3
        var attempt = 0
        while (attempt < maxRetries) {
            // Incremented before the try, so logs and the back-off delay see 1-based attempt
            // numbers.
            attempt++
            try {
                Log.i("DownloadRepository", "Démarrage téléchargement film : ${details.title} (tentative $attempt)")
                // Assigns a new map with key set to 0.05 rather than changing the existing map in
                // place.
                repository._downloadProgressMap.value = repository._downloadProgressMap.value + (key to 0.05f)
                repository.startForegroundServiceIfNeeded()

                val genresJson = repository.gson.toJson(details.genres)
                var media = DownloadedMediaEntity(
                    details.id,
                    MediaType.MOVIE.value,
                    details.title,
                    details.overview,
                    details.year,
                    details.rating,
                    details.runtimeMinutes,
                    null,
                    null,
                    1,
                    genresJson,
                    null,
                    "DOWNLOADING",
                    0.05f,
                    0L,
                )
                // Writing the row this early means a DOWNLOADING entry exists before any network
                // work, and the failure branch can later load it with getMedia.
                repository.downloadDao.upsertMedia(media)

                // Download images to local storage
                val localPosterPath = repository.storageManager.saveImageLocally(details.posterUrl, "poster_movie_${details.id}.jpg")
                val localBackdropPath = repository.storageManager.saveImageLocally(details.backdropUrl, "backdrop_movie_${details.id}.jpg")

                // Cache cast
                repository.downloadDao.deleteCastForMedia(details.id, MediaType.MOVIE.value)
                // Existing cast rows are deleted first so that a retry does not duplicate them;
                // only the first 15 members are kept, and each index is used as both the order and
                // part of the image file name.
                val castToCache = details.cast.take(15).mapIndexed { index, member ->
                    val localProfilePath = repository.storageManager.saveImageLocally(member.profileUrl, "cast_${details.id}_$index.jpg")
                    DownloadedCastEntity(
                        mediaId = details.id,
                        mediaType = MediaType.MOVIE.value,
                        name = member.name,
                        character = member.character,
                        profileUrl = localProfilePath,
                        order = index,
                    )
                }
                repository.downloadDao.insertCast(castToCache)

                val updatedMedia = media.copy(
                    posterPath = localPosterPath,
                    backdropPath = localBackdropPath,
                    progress = 0.1f
                )
                repository.downloadDao.upsertMedia(updatedMedia)
                // Reassigning media lets later progress copies keep the local image paths and the
                // 0.1 progress.
                media = updatedMedia

                repository._downloadProgressMap.value = repository._downloadProgressMap.value + (key to 0.1f)
                val source = repository.streamResolveMutex.withLock {
                    // A movie is resolved as season 1, episode 1; getOrThrow turns a failed Result
                    // into an exception, which leads to a retry.
                    repository.playbackRepository.resolve(details.id, MediaType.MOVIE, 1, 1).getOrThrow()
                }

                // Passe à true une fois le téléchargement terminé ; lu par le rappel de progression
                var downloadFinished = false
                // The downloadFinished guard stops a late progress callback from upserting a
                // DOWNLOADING row over the COMPLETED one written below.
                val result = repository.streamDownloadSemaphore.withPermit {
                    repository.streamDownloader.downloadStream(
                        streamUrl = source.streamUrl,
                        mediaType = MediaType.MOVIE.value,
                        tmdbId = details.id,
                        season = 1,
                        episode = 1,
                        pauseFlow = repository.pauseFlagFor(key),
                        onProgress = { progress ->
                            if (!downloadFinished) {
                                // Each callback reports progress to the repository and also stores
                                // the fraction in the database, replacing media with an updated
                                // copy.
                                repository.reportProgress(key, progress)
                                media = media.copy(progress = progress.progress)
                                repository.downloadDao.upsertMedia(media)
                            }
                        }
                    ).getOrThrow()
                }
                downloadFinished = true

                repository._downloadProgressMap.value = repository._downloadProgressMap.value + (key to 1f)
                // The final write applies the local image paths again and adds the file path, size
                // and timestamp.
                repository.downloadDao.upsertMedia(
                    media.copy(
                        posterPath = localPosterPath,
                        backdropPath = localBackdropPath,
                        localFilePath = result.localFilePath,
                        status = "COMPLETED",
                        progress = 1f,
                        sizeBytes = result.sizeBytes,
                        updatedAt = System.currentTimeMillis(),
                    )
                )
                repository.notifyCompleted(details.title)
                Log.i("DownloadRepository", "Téléchargement film terminé : ${details.title}")
                return // success
            } catch (e: CancellationException) {
                // Cancellation is rethrown at once, so it never counts as a failed attempt and is
                // never retried.
                throw e
            } catch (e: Exception) {
                Log.e("DownloadRepository", "Échec téléchargement film ${details.title} (tentative $attempt)", e)
                if (attempt >= maxRetries) {
                    // If no row is found, nothing is marked FAILED.
                    val failedMedia = repository.downloadDao.getMedia(details.id, MediaType.MOVIE.value)
                    if (failedMedia != null) {
                        repository.downloadDao.upsertMedia(
                            failedMedia.copy(
                                status = "FAILED",
                                progress = 0f,
                            )
                        )
                    }
                } else {
                    // Linear back-off: a first failure waits 2000 ms and a second waits 4000 ms;
                    // the third failure never waits.
                    delay(2000L * attempt)
                }
            }
        }
    }
}
