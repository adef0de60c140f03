/*
 * Runs DownloadRepository end to end under Robolectric against the local backend. setUp signs in,
 * builds a Retrofit API whose client adds a bearer token, creates an in-memory Room database, and
 * shares one DownloadStorageManager between the StreamDownloader and the repository. Each test
 * starts asynchronous downloads, polls with await until rows reach the expected status, then
 * checks files under filesDir/downloads, progress state and deletion. The StubBackend rule wraps
 * setUp, so ServerConfig already points at the backend when the Retrofit base URL is read.
 */
package com.drasaren.app.data.repository

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.drasaren.app.core.ServerConfig
import com.drasaren.app.data.local.AppDatabase
import com.drasaren.app.data.local.storage.DownloadStorageManager
import com.drasaren.app.data.local.storage.StreamDownloader
import com.drasaren.app.data.remote.drasaren.DrasarenApi
import com.drasaren.app.domain.model.CastMember
import com.drasaren.app.domain.model.EpisodeItem
import com.drasaren.app.domain.model.MediaDetails
import com.drasaren.app.domain.model.MediaType
import com.drasaren.app.testing.StubBackend
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Issue 10: the download jobs run through DownloadRepository against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class DownloadRepositoryTest {
    /**
     * The rule resets backend state and sets the ServerConfig URLs before each test, including
     * before setUp runs.
     */
    @get:Rule val stub = StubBackend()
    private lateinit var repo: DownloadRepository
    private lateinit var root: File
    private lateinit var downloader: StreamDownloader

    @Before
    fun setUp() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // The token comes from the backend's email-code sign-in, and every request from this
        // client carries it as a bearer header.
        val token = StubBackend.signIn("dl@test.fr")
        val client = OkHttpClient.Builder().addInterceptor {
            it.proceed(it.request().newBuilder().header("Authorization", "Bearer $token").build())
        }.build()
        val api = Retrofit.Builder().baseUrl(ServerConfig.apiBaseUrl).client(client)
            .addConverterFactory(GsonConverterFactory.create()).build().create(DrasarenApi::class.java)
        // Rows live only in memory, so each test starts with an empty database.
        val db = Room.inMemoryDatabaseBuilder(ctx, AppDatabase::class.java).build()
        // The downloader and the repository get the same storage manager, so both resolve the same
        // directories.
        val storage = DownloadStorageManager(ctx)
        downloader = StreamDownloader(storage)
        repo = DownloadRepository(ctx, db.downloadDao(), storage, PlaybackRepository(api), downloader)
        // The assertions inspect this directory for per-title folders such as movie_603 and
        // tv_1399.
        root = File(ctx.filesDir, "downloads")
    }

    /**
     * Points at the backend's img path so the repository can fetch and store local copies. For
     * example, img("p550") gives imageBaseUrl + "/p550.png".
     */
    private fun img(name: String) = "${ServerConfig.imageBaseUrl}/$name.png"

    /**
     * Poster, backdrop and cast image URLs are all derived from id, so their offline copies can be
     * checked per title.
     */
    private fun details(id: Int, type: MediaType) = MediaDetails(
        id, "Titre $id", type, "Résumé", img("p$id"), img("b$id"), "2020", 7.5, 100, listOf("Drame"),
        listOf(CastMember("Julien Morel", "Yann", img("c$id"))), emptyList(), 1, emptyList(), null,
    )

    /**
     * Runs probe every 100 ms and returns its first non-null result, or throws AssertionError
     * naming `what` after `seconds`. Probes use `true.takeIf { cond }` to turn a condition into a
     * non-null value. Each probe runs in its own runBlocking so that suspend calls work.
     */
    private fun <T> await(seconds: Int = 20, what: String, probe: suspend () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            runBlocking { probe() }?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("timeout: $what")
    }

    /**
     * Returns null when no row exists, which the tests use to detect deletion and cancellation.
     */
    private fun movieStatus(id: Int) = runBlocking { repo.getOfflineMetadata(id, MediaType.MOVIE)?.status }

    @Test
    fun movieCompletesWithFilesSizeAndLocalImagesAndDeleteRemovesRowsAndFiles() {
        // Returns before the job finishes, hence the polling that follows.
        repo.startMovieDownload(details(550, MediaType.MOVIE))
        val media = await(what = "movie completed") {
            repo.getOfflineMetadata(550, MediaType.MOVIE)?.takeIf { it.status == "COMPLETED" }
        }
        // The expected layout is playlist.m3u8 beside three .ts segments, and sizeBytes equals the
        // segments' summed length.
        val playlist = File(media.localFilePath!!)
        assertEquals("playlist.m3u8", playlist.name)
        val segments = playlist.parentFile!!.listFiles { f -> f.name.endsWith(".ts") }!!
        assertEquals(3, segments.size)
        assertEquals(segments.sumOf { it.length() }, media.sizeBytes)
        assertTrue(File(media.posterPath!!).length() > 0 && File(media.backdropPath!!).length() > 0)
        val offline = runBlocking { repo.getOfflineMediaDetails(550, MediaType.MOVIE) }!!
        assertTrue(File(offline.cast.single().profileUrl!!.removePrefix("file://")).exists())
        assertEquals(listOf("Drame"), offline.genres)
        // For a movie the test passes season 1 and episode 1 and still expects the movie's
        // playlist path.
        assertEquals(playlist.path, runBlocking { repo.getDownloadedVideoPath(550, MediaType.MOVIE, 1, 1) })
        // COMPLETED can appear before the job itself ends, so the test waits for isDownloading to
        // turn false before expecting an empty progress map.
        await(what = "job ended") { true.takeIf { !repo.isDownloading(repo.movieKey(550)) } }
        assertTrue(repo.downloadProgressMap.value.isEmpty())

        runBlocking { repo.deleteMovie(550) }
        assertNull(movieStatus(550))
        assertFalse(playlist.exists() || File(media.posterPath!!).exists())
        assertEquals(0L, runBlocking { repo.totalStorageBytes() })
    }

    @Test
    fun episodeCompletesBesideRegisteredEpisodesAndDeletesLeaveTheRest() {
        val series = details(1399, MediaType.TV)
        val eps = (1..3).map { EpisodeItem(it, "Épisode $it", "", img("s$it"), 42) }
        // All three episodes are registered as rows first; only the second is downloaded, so the
        // other two stay PENDING.
        runBlocking { repo.registerSeasonEpisodes(series, 1, eps) }
        repo.startEpisodeDownload(series, 1, eps[1])
        val key = repo.episodeKey(1399, 1, 2)
        val ep = await(what = "episode completed") {
            // Index 1 is episode 2, because the list is ordered by episode number, as the next
            // assertions confirm.
            repo.getOfflineEpisodes(1399, 1)[1].takeIf { it.status == "COMPLETED" }
        }
        assertEquals(key, ep.itemId)
        assertTrue(File(ep.localFilePath!!).exists() && File(ep.stillLocalPath!!).exists())
        assertEquals(listOf("PENDING", "COMPLETED", "PENDING"), runBlocking { repo.getOfflineEpisodes(1399, 1) }.map { it.status })
        assertEquals("file://${ep.localFilePath}", runBlocking { repo.getPlayUri(key) })
        assertEquals("HLS", runBlocking { repo.getFormattedQuality(key) })
        // The series row's size equals that of its one completed episode.
        assertEquals(ep.sizeBytes, runBlocking { repo.getOfflineMetadata(1399, MediaType.TV) }!!.sizeBytes)

        runBlocking { repo.deleteEpisode(1399, 1, 2) }
        assertFalse(File(ep.localFilePath!!).exists() || File(ep.stillLocalPath!!).exists())
        // Deleting an episode removes only its own row and files.
        assertEquals(listOf(1, 3), runBlocking { repo.getOfflineEpisodes(1399, 1) }.map { it.episodeNumber })
        runBlocking { repo.deleteSeries(1399) }
        assertNull(runBlocking { repo.getOfflineMetadata(1399, MediaType.TV) })
        assertTrue(runBlocking { repo.getOfflineEpisodes(1399, 1) }.isEmpty())
        // deleteSeries also removes the tv_1399 folder.
        assertFalse(File(root, "tv_1399").exists())
    }

    @Test
    fun pausedDownloadHoldsUntilResumedAndCancelStopsAnother() {
        // Both keys are paused before any job exists; the test expects the pause to hold each job
        // once it starts.
        val held = repo.movieKey(550)
        val cancelled = repo.movieKey(603)
        repo.pauseDownload(held)
        repo.pauseDownload(cancelled)
        repo.startMovieDownload(details(550, MediaType.MOVIE))
        repo.startMovieDownload(details(603, MediaType.MOVIE))
        await(what = "both rows") { true.takeIf { movieStatus(550) != null && movieStatus(603) != null } }
        // This gives a paused job time to finish if the pause were ignored, so DOWNLOADING here
        // shows it is held.
        Thread.sleep(1500)
        assertEquals("DOWNLOADING", movieStatus(550))
        assertTrue(repo.isDownloading(held) && repo.isPaused(held))

        repo.cancelActiveDownload(cancelled)
        // Cancelling ends the job and removes both the row and the movie_603 folder.
        await(what = "cancel") { true.takeIf { !repo.isDownloading(cancelled) && movieStatus(603) == null } }
        assertFalse(File(root, "movie_603").exists())

        repo.resumeDownload(held)
        await(what = "resumed") { true.takeIf { movieStatus(550) == "COMPLETED" } }
        // The pause flag is polled separately, because it may clear after COMPLETED is written.
        await(what = "pause cleared") { true.takeIf { !repo.isPaused(held) } }
    }

    @Test
    fun titleWithoutStreamEndsFailedAfterThreeAttempts() {
        val start = System.currentTimeMillis()
        repo.startMovieDownload(details(155, MediaType.MOVIE))
        // The backend is expected to give this title no stream, so the status ends FAILED.
        await(what = "failed") { true.takeIf { movieStatus(155) == "FAILED" } }
        // Back-off of 2 s then 4 s between the three attempts.
        assertTrue(System.currentTimeMillis() - start >= 6_000)
        await(what = "job ended") { true.takeIf { !repo.isDownloading(repo.movieKey(155)) } }
    }

    /** A playlist shorter than 512 bytes, at an address without ".m3u8" and sent as octet-stream, with an init segment. */
    @Test
    fun shortPlaylistIsFoundByItsHeaderAndItsInitSegmentIsKept() {
        val files = mapOf("/v" to "#EXTM3U\n#EXT-X-MAP:URI=\"init.mp4\"\n#EXTINF:4,\nseg.m4s\n", "/init.mp4" to "init", "/seg.m4s" to "seg")
        // Port 0 picks a free port, and server.address.port reads it back.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val bytes = files.getValue(ex.requestURI.path).toByteArray()
                ex.responseHeaders.add("Content-Type", "application/octet-stream")
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        try {
            val url = "http://127.0.0.1:${server.address.port}/v"
            // Calls the downloader directly with a no-op progress callback; getOrThrow surfaces
            // any failure as the test error.
            val playlist = File(runBlocking { downloader.downloadStream(url, "movie", 7) {} }.getOrThrow().localFilePath)
            assertEquals("playlist.m3u8", playlist.name)
            // The saved playlist's MAP URI is resolved against its own folder and must hold the
            // init bytes.
            val init = Regex("URI=\"([^\"]+)\"").find(playlist.readText())!!.groupValues[1]
            assertEquals("init", File(playlist.parentFile, init).readText())
        } finally {
            // Runs in finally, so a failing assertion does not leave the server running.
            server.stop(0)
        }
    }
}
