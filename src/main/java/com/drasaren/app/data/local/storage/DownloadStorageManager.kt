package com.drasaren.app.data.local.storage

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Files of the downloads under filesDir/downloads: one folder per title ("<type>_<id>") holding
 * the video files and HLS folders of its episodes, and an "images" folder.
 */
@Singleton
class DownloadStorageManager @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val root = File(context.filesDir, "downloads")
    private val client = OkHttpClient()

    private fun titleDir(mediaType: String, tmdbId: Int) = File(root, "${mediaType}_$tmdbId")

    fun getVideoFile(mediaType: String, tmdbId: Int, season: Int, episode: Int, ext: String): File =
        File(titleDir(mediaType, tmdbId).apply { mkdirs() }, "s${season}e$episode.$ext")

    fun getHlsFolder(mediaType: String, tmdbId: Int, season: Int, episode: Int): File =
        File(titleDir(mediaType, tmdbId), "s${season}e${episode}_hls").apply { mkdirs() }

    /** Saves the image at [url] as images/[fileName]; returns its path, or null when absent or failed. */
    suspend fun saveImageLocally(url: String?, fileName: String): String? {
        if (url.isNullOrBlank()) return null
        return withContext(Dispatchers.IO) {
            runCatching {
                client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    val body = resp.body
                    if (!resp.isSuccessful || body == null) return@runCatching null
                    val file = File(File(root, "images").apply { mkdirs() }, fileName)
                    file.outputStream().use { body.byteStream().copyTo(it) }
                    file.absolutePath
                }
            }.getOrNull()
        }
    }

    /** Removes the video file(s) and HLS folder of one episode (season 1 episode 1 for a movie). */
    fun deleteEpisodeFiles(mediaType: String, tmdbId: Int, season: Int, episode: Int) {
        titleDir(mediaType, tmdbId).listFiles { f -> f.name.startsWith("s${season}e$episode.") }?.forEach { it.delete() }
        File(titleDir(mediaType, tmdbId), "s${season}e${episode}_hls").deleteRecursively()
    }

    fun deleteTitle(mediaType: String, tmdbId: Int) {
        titleDir(mediaType, tmdbId).deleteRecursively()
    }

    fun deleteFiles(paths: List<String?>) {
        paths.filterNotNull().forEach { File(it).delete() }
    }

    fun totalBytes(): Long = root.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
}
