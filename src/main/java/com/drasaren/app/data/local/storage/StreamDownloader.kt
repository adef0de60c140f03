package com.drasaren.app.data.local.storage

import android.util.Log
import java.io.File
import java.io.IOException
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Téléchargeur multi-sources pour le module hors-ligne.
 *
 * Supporte :
 *   • MP4/MKV progressif (téléchargé dans un seul fichier .mp4)
 *   • HLS (.m3u8) : tous les segments .ts téléchargés un par un,
 *     une playlist locale y est générée.
 *
 * Progression : émise via le callback `onProgress`.
 */
@Singleton
class StreamDownloader @Inject constructor(
    private val storageManager: DownloadStorageManager,
) {
    companion object {
        /** User-Agent de navigateur envoyé avec chaque requête. */
        private const val BROWSER_UA =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36"

        /** Nombre de tentatives par segment / requête HTTP avant d'abandonner. */
        private const val SEGMENT_MAX_ATTEMPTS = 5

        /** Segments à télécharger avant de projeter la taille finale. */
        private const val MIN_SEGMENTS_FOR_EXTRAPOLATION = 3
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Télécharge un flux complet (film ou épisode). Les segments HLS déjà présents sont
     * conservés (reprise possible) ; chaque segment est retenté automatiquement.
     *
     * @param streamUrl URL directe du flux (m3u8, mp4…)
     * @param mediaType type de média
     * @param tmdbId identifiant TMDb
     * @param season saison (séries)
     * @param episode épisode (séries)
     * @param onProgress callback appelé régulièrement avec l'état d'avancement
     * @return résultat contenant le chemin local du fichier téléchargé et sa taille
     */
    suspend fun downloadStream(
        streamUrl: String,
        mediaType: String,
        tmdbId: Int,
        season: Int = 1,
        episode: Int = 1,
        pauseFlow: StateFlow<Boolean>? = null,
        onProgress: suspend (DownloadProgress) -> Unit,
    ): Result<DownloadResult> = withContext(Dispatchers.IO) {
        try {
            // Récupération de la ressource (HLS ou progressif) avec reprise automatique.
            val response = executeWithRetry(streamUrl, pauseFlow)

            // Closes the connection before failing when there is no body.
            val body = response.body ?: run {
                response.close()
                error("Corps de réponse vide.")
            }
            val contentType = response.header("Content-Type").orEmpty()
            val peekBuffer = try {
                // peek reads up to 512 bytes without consuming them, so body.string() later still
                // gets the full playlist. If peeking fails, detection relies on the header and the
                // URL.
                body.source().peek().run { request(512); readUtf8(minOf(512L, buffer.size)) }
            } catch (e: Exception) {
                ""
            }

            // Détection HLS : type MIME, extension de l'URL ou en-tête `#EXTM3U`
            val isHls = contentType.contains("mpegurl") ||
                contentType.contains("m3u8") ||
                streamUrl.contains(".m3u8") ||
                peekBuffer.contains("#EXTM3U")

            val result = if (isHls) {
                // Téléchargement HLS
                downloadHlsPlaylist(
                    playlistContent = body.use { it.string() },
                    playlistBaseUrl = streamUrl,
                    mediaType = mediaType,
                    tmdbId = tmdbId,
                    season = season,
                    episode = episode,
                    pauseFlow = pauseFlow,
                    onProgress = onProgress,
                )
            } else {
                // Téléchargement progressif (mp4, mkv)
                val ext = "mp4"
                val videoFile = storageManager.getVideoFile(mediaType, tmdbId, season, episode, ext)
                val totalBytes = body.contentLength()
                var downloadedBytes = 0L
                val bufferSize = 32_768

                body.byteStream().use { input ->
                    videoFile.outputStream().use { output ->
                        val buffer = ByteArray(bufferSize)
                        var bytesRead: Int
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            // The pause is checked between reads. The input stream stays open
                            // while paused.
                            awaitIfPaused(pauseFlow)
                            checkActive()
                            output.write(buffer, 0, bytesRead)
                            downloadedBytes += bytesRead
                            onProgress(DownloadProgress(
                                progress = (downloadedBytes.toFloat() / (totalBytes.takeIf { it > 0 } ?: 524_288_000L)).coerceIn(0.01f, 0.99f),
                                downloadedBytes = downloadedBytes,
                                totalBytes = totalBytes.takeIf { it > 0 } ?: 0L,
                            ))
                        }
                    }
                }

                // Total equals downloaded here because the real size is only known at the end.
                onProgress(DownloadProgress(1f, downloadedBytes, downloadedBytes))
                DownloadResult(localFilePath = videoFile.absolutePath, sizeBytes = downloadedBytes)
            }
            Result.success(result)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Télécharge une playlist HLS (multi-variantes acceptée) et tous ses segments.
     * Les segments déjà complets sont conservés ; les fichiers partiels (`.part`) sont
     * supprimés avant de reprendre. Chaque segment bénéficie de plusieurs tentatives.
     */
    private suspend fun downloadHlsPlaylist(
        playlistContent: String,
        playlistBaseUrl: String,
        mediaType: String,
        tmdbId: Int,
        season: Int,
        episode: Int,
        pauseFlow: StateFlow<Boolean>?,
        onProgress: suspend (DownloadProgress) -> Unit,
    ): DownloadResult {
        // 0 si le débit n'est pas annoncé par la playlist maître.
        var hlsBandwidth = 0L
        // Si le contenu fourni est une playlist maître, résoudre la première variante
        // (m3u8) via le header #EXT-X-STREAM-INF.
        val masterVariantUrl: String? = run {
            // The first variant in playlist order is taken, not the highest bandwidth. Its
            // STREAM-INF line supplies hlsBandwidth.
            if (!playlistContent.contains("#EXT-X-STREAM-INF")) return@run null
            val lines = playlistContent.lines()
            for (i in lines.indices) {
                if (!lines[i].startsWith("#EXT-X-STREAM-INF")) continue
                for (j in (i + 1) until lines.size) {
                    val candidate = lines[j].trim()
                    if (candidate.isBlank() || candidate.startsWith("#")) continue
                    hlsBandwidth = parseBandwidth(lines[i])
                    return@run resolveUrl(playlistBaseUrl, candidate)
                }
            }
            null
        }

        // Téléchargement de la variante si nécessaire
        var effectivePlaylistContent = playlistContent
        var effectivePlaylistBaseUrl = playlistBaseUrl
        if (masterVariantUrl != null) {
            executeWithRetry(masterVariantUrl, pauseFlow).use { variantResponse ->
                val variantBody = variantResponse.body
                // If the variant has no body, the master playlist content and its base URL are
                // kept.
                if (variantBody != null) {
                    effectivePlaylistContent = variantBody.string()
                    effectivePlaylistBaseUrl = masterVariantUrl
                }
            }
        }

        // Parsing des segments .ts
        val segmentUrls = mutableListOf<String>()
        var durationSeconds = 0.0
        for (line in effectivePlaylistContent.lines()) {
            val trimmed = line.trim()
            when {
                trimmed.startsWith("#EXTINF:") -> {
                    val duration = trimmed.removePrefix("#EXTINF:")
                        .substringBefore(',').trim().toDoubleOrNull() ?: 0.0
                    durationSeconds += duration
                }
                trimmed.startsWith("#") -> { /* ignorer les autres headers */ }
                trimmed.isBlank() -> { /* saut de ligne */ }
                else -> segmentUrls.add(resolveUrl(effectivePlaylistBaseUrl, trimmed))
            }
        }

        val totalSegments = segmentUrls.size
        // An empty playlist fails before any folder is touched.
        if (totalSegments == 0) error("Aucun segment trouvé dans la playlist HLS.")

        val hlsFolder = storageManager.getHlsFolder(mediaType, tmdbId, season, episode)

        // Manifeste : nombre de segments + durée. S'il a changé, on vide le dossier
        // (sauf `.nomedia`) pour ne pas réutiliser des segments d'une autre source.
        val manifest = "$totalSegments|${(durationSeconds * 1000).toLong()}"
        val manifestFile = File(hlsFolder, ".manifest")
        // A missing manifest also triggers the wipe, so files without a manifest are never reused.
        // .nomedia is kept.
        if (!manifestFile.exists() || manifestFile.readText() != manifest) {
            hlsFolder.listFiles()?.forEach { f ->
                if (f.name != ".nomedia") f.deleteRecursively()
            }
            manifestFile.writeText(manifest)
        }
        // Purge les `.part` laissés par une interruption précédente (download corrompu).
        hlsFolder.listFiles { f -> f.name.endsWith(".part") }?.forEach { it.delete() }

        // Estimation de la taille finale (octets) à partir du débit annoncé et de la durée totale.
        val estimatedTotalBytes =
            if (hlsBandwidth > 0L && durationSeconds > 0.0) (hlsBandwidth / 8.0 * durationSeconds).toLong()
            else 0L

        val localSegmentNames = mutableListOf<String>()
        var downloadedBytes = 0L
        var segmentIndex = 0

        for (line in effectivePlaylistContent.lines()) {
            val trimmed = line.trim()
            when {
                trimmed.startsWith("#EXT-X-KEY") || trimmed.startsWith("#EXT-X-MAP") -> {
                    // Clé de chiffrement ou segment d'initialisation : téléchargé localement, URI
                    // réécrite dans la playlist.
                    val keyUriMatch = Regex("""URI="([^"]+)"""").find(trimmed)
                    val keyUri = keyUriMatch?.groupValues?.getOrNull(1)
                    if (!keyUri.isNullOrBlank()) {
                        // The key takes the index of the next segment, so a key placed before the
                        // first segment becomes key_00.key (init_00.mp4 for an init segment).
                        val keyLocalName = (if (trimmed.startsWith("#EXT-X-MAP")) "init_%02d.mp4" else "key_%02d.key")
                            .format(segmentIndex.coerceAtLeast(0))
                        val keyFile = File(hlsFolder, keyLocalName)
                        if (!keyFile.exists() || keyFile.length() == 0L) {
                            downloadSegment(resolveUrl(effectivePlaylistBaseUrl, keyUri), keyFile, -1, pauseFlow)
                        }
                        // The key URI is rewritten to the local file name, so the local playlist
                        // works offline.
                        localSegmentNames.add(trimmed.replace(keyUri, keyLocalName))
                    } else {
                        localSegmentNames.add(line)
                    }
                }
                // Tags such as EXTINF are copied verbatim, so the local playlist keeps its
                // durations and structure.
                trimmed.startsWith("#") || trimmed.isBlank() -> localSegmentNames.add(line)
                else -> {
                    awaitIfPaused(pauseFlow)
                    checkActive()
                    val localName = "seg_%05d.ts".format(segmentIndex)
                    val localFile = File(hlsFolder, localName)
                    // A non-empty seg file only exists after a successful rename from .part, so it
                    // counts as complete and is not fetched again.
                    downloadedBytes += if (localFile.exists() && localFile.length() > 0) {
                        // Segment déjà téléchargé lors d'une session précédente : on le réutilise.
                        localFile.length()
                    } else {
                        // The index is shared with the first pass. Both passes treat the same
                        // non-tag, non-blank lines as segments, in the same order, so
                        // segmentUrls[segmentIndex] matches this line.
                        downloadSegment(segmentUrls[segmentIndex], localFile, segmentIndex, pauseFlow)
                    }
                    localSegmentNames.add(localName)
                    segmentIndex++

                    val progressRatio = segmentIndex.toFloat() / totalSegments
                    // Taille totale extrapolée à partir de la taille moyenne des segments obtenus.
                    val estTotal = if (segmentIndex >= MIN_SEGMENTS_FOR_EXTRAPOLATION) {
                        (downloadedBytes / segmentIndex) * totalSegments
                    } else estimatedTotalBytes
                    onProgress(DownloadProgress(
                        progress = progressRatio.coerceIn(0.01f, 0.99f),
                        downloadedBytes = downloadedBytes,
                        totalBytes = estTotal.coerceAtLeast(downloadedBytes),
                    ))
                }
            }
        }

        // Réécriture de la playlist locale
        val localPlaylistFile = File(hlsFolder, "playlist.m3u8")
        // Output order matches the input lines, with segment and key URIs replaced by local file
        // names.
        localPlaylistFile.writeText(localSegmentNames.joinToString("\n"))

        onProgress(DownloadProgress(1f, downloadedBytes, downloadedBytes))

        Log.i("StreamDownloader", "Téléchargement terminé : $totalSegments segments, ${downloadedBytes} octets")
        return DownloadResult(
            localFilePath = localPlaylistFile.absolutePath,
            sizeBytes = downloadedBytes,
        )
    }

    /**
     * Télécharge un segment unique avec plusieurs tentatives et backoff exponentiel, puis
     * vérifie son intégrité (taille attendue si connue). Écrit d'abord dans un fichier
     * temporaire `.part` pour ne jamais laisser de segment tronqué comme valide.
     */
    private suspend fun downloadSegment(
        url: String,
        destFile: File,
        segmentIndex: Int,
        pauseFlow: StateFlow<Boolean>?,
    ): Long {
        val tempFile = File(destFile.parentFile, destFile.name + ".part")
        var lastError: Exception? = null

        for (attempt in 1..SEGMENT_MAX_ATTEMPTS) {
            awaitIfPaused(pauseFlow)
            checkActive()
            try {
                val written = fetchToFile(url, tempFile, pauseFlow)
                // An empty body is treated as an IOException, so it is retried.
                if (written <= 0L) throw IOException("Segment $segmentIndex vide.")
                // The existing file is deleted first because File.renameTo may fail when the
                // target exists.
                if (destFile.exists()) destFile.delete()
                if (!tempFile.renameTo(destFile)) {
                    throw IOException("Impossible d'enregistrer le segment $segmentIndex.")
                }
                return written
            } catch (e: CancellationException) {
                tempFile.delete()
                throw e
            } catch (e: HttpStatusException) {
                // Statut non retentable : l'erreur est remontée immédiatement.
                tempFile.delete()
                if (!isRetryable(e.code)) throw e
                lastError = e
            } catch (e: IOException) {
                tempFile.delete()
                lastError = e
            }
            if (attempt < SEGMENT_MAX_ATTEMPTS) {
                // Waits 1000, 2000, 4000 and 8000 ms after attempts 1 to 4, capped at 8000 ms.
                // There is no wait after the last attempt, so a segment that always fails costs 15
                // s of delay.
                val backoff = (1000L shl (attempt - 1)).coerceAtMost(8_000L)
                Log.w("StreamDownloader", "Segment $segmentIndex : tentative $attempt échouée (${lastError.message}), nouvel essai dans ${backoff} ms")
                delay(backoff)
            }
        }
        throw IOException("Segment $segmentIndex indisponible après $SEGMENT_MAX_ATTEMPTS tentatives : ${lastError?.message}", lastError)
    }

    // ── Utilitaires ───────────────────────────────────────────────────────────

    /**
     * Télécharge une ressource en streaming dans [dest] et renvoie le nombre d'octets écrits.
     * Vérifie le Content-Length pour détecter un transfert tronqué (écriture silencieuse).
     *
     * @throws HttpStatusException si la réponse n'est pas un succès HTTP
     * @throws IOException si le transfert est tronqué ou échoue
     */
    private suspend fun fetchToFile(url: String, dest: File, pauseFlow: StateFlow<Boolean>?): Long {
        val response = newCall(url).await()
        response.use { resp ->
            if (!resp.isSuccessful) throw HttpStatusException(resp.code, "HTTP ${resp.code}")
            val body = resp.body ?: throw IOException("Corps de réponse vide.")
            val expected = body.contentLength()
            var written = 0L
            body.byteStream().use { input ->
                dest.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var read: Int
                    while (input.read(buffer).also { read = it } != -1) {
                        checkActive()
                        output.write(buffer, 0, read)
                        written += read
                    }
                }
            }
            // contentLength() is -1 when unknown, and then the size check is skipped.
            if (expected > 0L && written != expected) {
                throw IOException("Segment tronqué ($written / $expected octets).")
            }
            return written
        }
    }

    /**
     * Exécute une requête GET avec plusieurs tentatives pour les erreurs transitoires
     * (408/429/5xx, connectivité). Les autres statuts HTTP provoquent un abandon immédiat.
     */
    private suspend fun executeWithRetry(url: String, pauseFlow: StateFlow<Boolean>?): Response {
        var lastError: Exception? = null
        for (attempt in 1..SEGMENT_MAX_ATTEMPTS) {
            awaitIfPaused(pauseFlow)
            checkActive()
            try {
                val response = newCall(url).await()
                if (response.isSuccessful) return response
                val code = response.code
                response.close()
                val err = HttpStatusException(code, "Erreur HTTP $code lors de la récupération du flux.")
                if (!isRetryable(code)) throw err
                lastError = err
            } catch (e: HttpStatusException) {
                throw e
            } catch (e: IOException) {
                lastError = e
            }
            if (attempt < SEGMENT_MAX_ATTEMPTS) {
                delay((1000L shl (attempt - 1)).coerceAtMost(8_000L))
            }
        }
        throw IOException("Flux inaccessible après $SEGMENT_MAX_ATTEMPTS tentatives : ${lastError?.message}", lastError)
    }

    private suspend fun checkActive() {
        coroutineContext.ensureActive()
    }

    private fun newCall(url: String) = client.newCall(
        Request.Builder()
            .url(url)
            .header("User-Agent", BROWSER_UA)
            .header("Referer", "https://vidzy.org/")
            .build()
    )

    /**
     * Cancelling the coroutine cancels the OkHttp call. The resumed Response stays open, so the
     * caller must close it, with use or close; one that arrives after cancellation is closed here.
     */
    private suspend fun Call.await(): Response =
        suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { cancel() }
            enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    cont.resume(response) { response.close() }
                }
                override fun onFailure(call: Call, e: IOException) {
                    cont.resumeWithException(e)
                }
            })
        }

    private fun parseBandwidth(streamInfLine: String): Long {
        val averageRegex = Regex("""AVERAGE-BANDWIDTH=(\d+)""")
        averageRegex.find(streamInfLine)?.groupValues?.get(1)?.toLongOrNull()?.let { return it }
        // The lookbehind keeps this from matching inside AVERAGE-BANDWIDTH. AVERAGE-BANDWIDTH is
        // preferred when present. 0 means unknown.
        val bandwidthRegex = Regex("""(?<![A-Z-])BANDWIDTH=(\d+)""")
        bandwidthRegex.find(streamInfLine)?.groupValues?.get(1)?.toLongOrNull()?.let { return it }
        return 0L
    }

    private suspend fun awaitIfPaused(pauseFlow: StateFlow<Boolean>?) {
        if (pauseFlow != null && pauseFlow.value) {
            // Suspends until the flow holds false. Returns at once if there is no flow or it is
            // not paused.
            pauseFlow.filter { !it }.first()
        }
    }

    private fun resolveUrl(baseUrl: String, candidate: String): String {
        return try {
            // Absolute URLs are returned unchanged. Relative ones resolve against the playlist
            // URL. If parsing fails, the candidate is returned as is.
            if (candidate.startsWith("http://") || candidate.startsWith("https://")) {
                candidate
            } else {
                URI(baseUrl).resolve(candidate).toString()
            }
        } catch (e: Exception) {
            candidate
        }
    }

    /**
     * 408, 429 and every code from 500 up count as transient.
     */
    private fun isRetryable(code: Int): Boolean = code == 408 || code == 429 || code >= 500
}
