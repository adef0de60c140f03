/*
 * Covers downloads end to end through MainActivity: downloading a film and two of a series' three
 * episodes from their detail screens, the downloads list with sizes and space used, the offline
 * series detail, a held third download, local playback, deletion and a cold start without network.
 * downloaded() builds the shared starting state. Each test then reroutes ServerConfig base URLs so
 * later playback can only come from files on the device. The activity is launched by hand through
 * ActivityScenario so the offline test can relaunch it.
 */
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
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drasaren.app.core.ServerConfig
import com.drasaren.app.testing.StubBackend
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Issues 11 and 18: downloads from the detail screens, downloads list and offline detail, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class DownloadsScreensTest {
    @get:Rule(order = 0) val stub = StubBackend()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val email = "lou@test.fr"
    private val movie = "Nuit rouge sur Marseille"
    private val series = "La Maison des Brumes"
    /**
     * Swapped into ServerConfig so that no request is served by the stub backend any more.
     */
    private val dead = "http://127.0.0.1:9/"

    @After fun close() { scenario?.close() }

    private fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Paid sign-in; the film played online, then it and episodes 1-2 of 3 downloaded with the
     * « Télécharger » buttons of their detail screens. Ends on the search tab.
     */
    private fun downloaded() {
        StubBackend.setAccount(email, accessState = "ACTIVE")
        launch()
        compose.signIn(email)
        compose.waitForText("Tendances")
        compose.openTitle("Marseille", movie)
        // The film is played online first, then the player is left to reach its download button.
        compose.onNodeWithText("Lecture").performClick()
        played()
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.waitForText("Télécharger")
        compose.onNodeWithText("Télécharger").performClick()
        // Télécharger turns into Supprimer once the file is complete; up to 60 seconds is allowed.
        compose.waitForText("Supprimer", 60_000)
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.onNodeWithText("Accueil").performClick()
        compose.openTitle("Brumes", series)
        compose.scrollDetailTo(hasContentDescription("Lire l'épisode 3"))
        // Waits for all three episode buttons before starting any download.
        compose.waitUntil(10_000) { texts("Télécharger") == 3 }
        // Clicks the first remaining Télécharger each time and waits for the count to drop, 3 → 2
        // → 1, so each click has started a download before the next, and episode 3 stays
        // undownloaded.
        for (left in listOf(2, 1)) {
            compose.onAllNodes(hasText("Télécharger"))[0].performClick()
            compose.waitUntil(10_000) { texts("Télécharger") == left }
        }
        // Both started episodes must finish, shown as two Supprimer buttons.
        compose.waitUntil(60_000) { texts("Supprimer") == 2 }
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.onNodeWithContentDescription("Retour").performClick()
    }

    private fun played() = compose.untilPlayed()

    /**
     * Node counts, not assertions, so waitUntil can poll them as numbers.
     */
    private fun count(desc: String) = compose.onAllNodes(hasContentDescription(desc)).fetchSemanticsNodes().size

    private fun texts(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    @Test
    fun downloadsListPlayLocallyOfflineDetailAndDelete() {
        downloaded()
        // Expected size label: the film's byte count from the stub shifted right by 10, that is
        // divided by 1024 and rounded down; for example 10,500 bytes gives "10 Ko".
        val size = "${URL(StubBackend.base + "stream/movie/603/1/1/film.mp4").readBytes().size shr 10} Ko"
        compose.onNodeWithText("Téléchargements").performClick()
        compose.waitForText(series)
        compose.onNodeWithText(movie).assertExists()
        compose.onNodeWithText("Espace utilisé : ", substring = true).assertExists()
        // onFirst accepts several nodes carrying the same size label.
        compose.onAllNodes(hasText(size)).onFirst().assertExists()

        // Series: offline detail lists two episodes; the third, held at its second segment, shows its Mo.
        compose.onNodeWithText(series).performClick()
        compose.waitForText("Saison 1")
        // Two Lire buttons match the two downloaded episodes.
        compose.waitUntil(10_000) { count("Lire") == 2 }
        val held = CountDownLatch(1)
        // await is capped at 20 seconds, so the relay thread can't block forever if countDown
        // never runs.
        val relay = StubBackend.relay { if ("seg1" in it) held.await(20, TimeUnit.SECONDS) }
        // The third episode's download now goes through the blocking relay.
        ServerConfig.proxyBaseUrl = "http://127.0.0.1:${relay.address.port}/"
        compose.onNodeWithContentDescription("Télécharger").performClick()
        compose.waitUntilAtLeastOneExists(hasText("Mo)", substring = true), 15_000)
        // Opening the latch releases the held segment; the download finishes and a third Lire
        // appears.
        held.countDown()
        compose.waitUntil(60_000) { count("Lire") == 3 }
        relay.stop(0)

        // From here a stream can only come from the device.
        ServerConfig.proxyBaseUrl = dead
        // With the proxy dead, episode 1 must still play, from its local copy.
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
        // The parent match picks only the film's Supprimer, leaving the series in the list.
        compose.onNode(hasContentDescription("Supprimer") and hasParent(hasText(movie))).performClick()
        compose.waitUntilDoesNotExist(hasText(movie), 10_000)
        compose.onNodeWithText(series).assertExists()
    }

    @Test
    fun offlineStartOpensDownloadsAndStillPlays() {
        downloaded()
        // Every base URL goes dead and the active network is cleared before the relaunch, so the
        // app starts offline and must open on downloads with the film still playable.
        ServerConfig.apiBaseUrl = dead
        ServerConfig.catalogBaseUrl = dead
        ServerConfig.proxyBaseUrl = dead
        val cm = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(null)
        launch()
        compose.waitForText(movie)
        compose.onNodeWithText(movie).performClick()
        played()
    }
}
