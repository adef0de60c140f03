@file:OptIn(ExperimentalTestApi::class)

package com.drasaren.app

import android.net.ConnectivityManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drasaren.app.core.ServerConfig
import com.drasaren.app.data.repository.DownloadRepository
import com.drasaren.app.domain.model.EpisodeItem
import com.drasaren.app.domain.model.MediaDetails
import com.drasaren.app.domain.model.MediaType
import com.drasaren.app.presentation.screens.downloads.DownloadsViewModel
import com.drasaren.app.testing.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Issue 11: downloads list and offline detail, driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class DownloadsScreensTest {
    @get:Rule(order = 0) val stub = StubBackend()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val email = "lou@test.fr"
    private val movie = "Le Dernier Phare"
    private val series = "La Maison des Brumes"
    private val dead = "http://127.0.0.1:9/"

    @After fun close() { scenario?.close() }

    private fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun details(id: Int, title: String, type: MediaType) = MediaDetails(
        id, title, type, "", "${ServerConfig.imageBaseUrl}/p$id.png", null, "2020", 8.0, 42,
        emptyList(), emptyList(), emptyList(), 1, emptyList(), null,
    )

    /** Paid sign-in; the app's own repository downloads the movie and episodes 1-2 of 3. */
    private fun downloaded(): DownloadRepository {
        StubBackend.setAccount(email, accessState = "ACTIVE")
        launch()
        compose.signIn(email)
        compose.waitForText("Tendances")
        lateinit var repo: DownloadRepository
        scenario!!.onActivity {
            val vm = ViewModelProvider(it)[DownloadsViewModel::class.java]
            repo = DownloadsViewModel::class.java.getDeclaredField("repository")
                .apply { isAccessible = true }.get(vm) as DownloadRepository
        }
        repo.startMovieDownload(details(550, movie, MediaType.MOVIE))
        val tv = details(1399, series, MediaType.TV)
        val eps = listOf("L'héritage", "Le brouillard", "La chambre close")
            .mapIndexed { i, name -> EpisodeItem(i + 1, name, "", null, 42) }
        runBlocking { repo.registerSeasonEpisodes(tv, 1, eps) }
        eps.take(2).forEach { repo.startEpisodeDownload(tv, 1, it) }
        compose.waitUntil(60_000) {
            runBlocking {
                repo.getOfflineMetadata(550, MediaType.MOVIE)?.status == "COMPLETED" &&
                    repo.getOfflineEpisodes(1399, 1).count { it.status == "COMPLETED" } == 2
            }
        }
        return repo
    }

    /** The player shows a known duration: the media was read. */
    private fun played() = compose.waitUntil(20_000) {
        compose.screenTexts().any { it.contains(" / ") && !it.endsWith("/ 0:00") }
    }

    private fun count(desc: String) = compose.onAllNodes(hasContentDescription(desc)).fetchSemanticsNodes().size

    @Test
    fun downloadsListPlayLocallyOfflineDetailAndDelete() {
        val repo = downloaded()
        val size = runBlocking { repo.formatSize(repo.getOfflineMetadata(550, MediaType.MOVIE)!!.sizeBytes) }
        compose.onNodeWithText("Téléchargements").performClick()
        compose.waitForText(series)
        compose.onNodeWithText(movie).assertExists()
        compose.onNodeWithText("Espace utilisé : ", substring = true).assertExists()
        compose.onAllNodes(hasText(size)).onFirst().assertExists()

        // Series: offline detail lists the two episodes and downloads the third.
        compose.onNodeWithText(series).performClick()
        compose.waitForText("Saison 1")
        compose.waitUntil(10_000) { count("Lire") == 2 }
        compose.onNodeWithContentDescription("Télécharger").performClick()
        compose.waitUntil(60_000) { count("Lire") == 3 }

        // From here a stream can only come from the device.
        ServerConfig.proxyBaseUrl = dead
        compose.onAllNodes(hasContentDescription("Lire")).onFirst().performClick()
        compose.waitUntilAtLeastOneExists(hasText("S1 E1", substring = true), 15_000)
        played()
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.waitForText("Saison 1")
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.waitForText(movie)
        compose.onNodeWithText(movie).performClick()
        played()
        compose.onNodeWithContentDescription("Retour").performClick()

        compose.waitForText(movie)
        compose.onNode(hasContentDescription("Supprimer") and hasParent(hasText(movie))).performClick()
        compose.waitUntilDoesNotExist(hasText(movie), 10_000)
        compose.onNodeWithText(series).assertExists()
    }

    @Test
    fun offlineStartOpensDownloadsAndStillPlays() {
        downloaded()
        ServerConfig.apiBaseUrl = dead
        ServerConfig.catalogBaseUrl = dead
        ServerConfig.proxyBaseUrl = dead
        val cm = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(null)
        launch()
        compose.waitForText(movie)
        compose.onNodeWithText("Espace utilisé : ", substring = true).assertExists()
        compose.onNodeWithText(movie).performClick()
        played()
    }
}
