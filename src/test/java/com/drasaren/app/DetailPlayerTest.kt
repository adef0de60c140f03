/*
 * Drives title detail and the player through MainActivity: movie and series details, seasons and
 * episodes, comments, streaming through a relayed proxy with resume, subtitles, the next-episode
 * prompt, episode navigation across a season break and the no-stream message. Each test signs in a
 * paid account and reaches its title through search with open(). The small helpers wrap shared
 * compose extensions, adding a 15-second wait or a non-failing presence check. One test switches
 * to a landscape window to check the controls stay reachable over the video.
 */
package com.drasaren.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.drasaren.app.core.ServerConfig
import com.drasaren.app.testing.StubBackend
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issues 8 (title detail) and 9 (player), driven through MainActivity. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DetailPlayerTest {
    @get:Rule(order = 0) val stub = StubBackend()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val email = "lou@test.fr"

    /** Paid sign-in, then the title found by search. */
    private fun open(query: String, title: String) {
        StubBackend.setAccount(email, accessState = "ACTIVE")
        compose.signIn(email)
        compose.waitForText("Tendances")
        compose.openTitle(query, title)
    }

    private fun scrollTo(text: String) = compose.scrollDetailTo(hasText(text))

    /**
     * Waits up to 15 seconds (15_000 ms) for any node matching matcher.
     */
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntilAtLeastOneExists(matcher, 15_000)

    private fun untilPlayer(condition: () -> Boolean) = compose.untilPlayer(condition)

    /**
     * True when some node's text equals text; returns false instead of failing when none does.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun movieAndSeriesDetailsShowAndSeasonTwoListsItsEpisodes() {
        open("Phare", "Le Dernier Phare")
        compose.onNodeWithText("Lecture").assertExists()
        // Each scroll checks a further line exists on the movie detail: genres, a cast name, then
        // the series entry opened next.
        scrollTo("Drame, Thriller")
        scrollTo("Julien Morel")
        scrollTo("La Maison des Brumes")
        compose.onNodeWithText("La Maison des Brumes").performClick()
        compose.waitForText("Drame, Mystère")
        // Picking Saison 2 must swap the list to that season's episodes.
        scrollTo("Saison 2")
        compose.onNodeWithText("Saison 2").performClick()
        compose.waitForText("1. Le retour")
        compose.onNodeWithText("2. La marée").assertExists()
    }

    @Test
    fun postedCommentIsListedAndBlankOneIsNotSent() {
        open("Phare", "Le Dernier Phare")
        // This first Publier click happens with the field still empty, so it must send nothing.
        scrollTo("Publier")
        compose.onNodeWithText("Publier").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Un phare inoubliable")
        compose.onNodeWithText("Publier").performClick()
        // The negated set-text matcher excludes the field's own content, so only the listed
        // comment counts.
        waitFor(hasText("Un phare inoubliable") and !hasSetTextAction())
        val comments = StubBackend.get("api/comments?mediaId=550", StubBackend.signIn(email))
        // Counts "text" keys in the raw JSON from the stub; the test expects 2 after one blank and
        // one real post.
        assertEquals(2, Regex("\"text\"").findAll(comments).count())
    }

    @Test
    fun movieStreamsThroughProxyAndLeavingOffersToResume() {
        val seen = CopyOnWriteArrayList<String>()
        val proxy = StubBackend.relay { seen += it }
        try {
            open("Phare", "Le Dernier Phare")
            // Set after sign-in, so stream requests made from here on go through the relay and are
            // recorded in seen.
            ServerConfig.proxyBaseUrl = "http://127.0.0.1:${proxy.address.port}/"
            // The expected relay path: the proxy's hls endpoint carrying the stub's master
            // playlist URL, form-encoded, as its url parameter.
            val master = "api/hls?url=" + URLEncoder.encode(StubBackend.base + "stream/movie/550/1/1/master.m3u8", "UTF-8")
            compose.onNodeWithText("Lecture").performClick()
            untilPlayer { master in seen }
            compose.onNodeWithText("VOSTFR").performClick()
            // Switching to VOSTFR must request the same master playlist a second time.
            untilPlayer { seen.count { it == master } == 2 }
            untilPlayer { compose.onAllNodes(hasText("0:00 / 0:12")).fetchSemanticsNodes().isNotEmpty() }
            // SetProgress to 6_000 later reads back as 0:06, so the seek bar works in
            // milliseconds.
            compose.onNodeWithTag("seek_bar").performSemanticsAction(SemanticsActions.SetProgress) { it(6_000f) }
            // Leaving the player must offer Reprendre, which resumes at the saved 0:06.
            compose.onNodeWithContentDescription("Retour").performClick()
            compose.waitForText("Reprendre")
            compose.onNodeWithText("Reprendre").performClick()
            waitFor(hasText("0:06 /", substring = true))
        } finally {
            proxy.stop(0)
        }
    }

    /** Episode 2 plays with its French subtitles; at its end, the prompt's « Lancer » plays episode 3. */
    @Test
    fun episodePlaysWithSubtitlesAndItsEndPromptStartsTheNext() {
        open("Brumes", "La Maison des Brumes")
        compose.scrollDetailTo(hasContentDescription("Lire l'épisode 2"))
        compose.onNodeWithContentDescription("Lire l'épisode 2").performClick()
        compose.untilPlayed()
        // Choosing Français must bring the first subtitle cue on screen.
        compose.onNodeWithText("Français").performClick()
        untilPlayer { shown("Bonjour.") }
        // Seeking to 10_000 ms (0:10) must bring up the prompt for episode 3.
        compose.onNodeWithTag("seek_bar").performSemanticsAction(SemanticsActions.SetProgress) { it(10_000f) }
        untilPlayer { shown("À suivre : S1 E3 La chambre close") }
        compose.onNodeWithText("Lancer").performClick()
        waitFor(hasText("La Maison des Brumes · S1 E3"))
        compose.untilPlayed()
    }

    /** In landscape: the subtitle choice and the episode buttons stay reachable over the video. */
    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    fun subtitlesAndNextAndPreviousEpisodeCrossTheSeasonBreak() {
        open("Brumes", "La Maison des Brumes")
        compose.scrollDetailTo(hasContentDescription("Lire l'épisode 3"))
        compose.onNodeWithContentDescription("Lire l'épisode 3").performClick()
        waitFor(hasText("S1 E3", substring = true))
        // Subtitles are chosen before the episode buttons are used, so the choice has to stay
        // reachable in landscape.
        waitFor(hasText("Français"))
        compose.onNodeWithText("Français").performClick()
        // From S1 E3 the next button must cross to S2 E1 and the previous one back; each is waited
        // on until enabled, as it may not be at first.
        waitFor(hasText("Épisode suivant") and isEnabled())
        compose.onNodeWithText("Épisode suivant").performClick()
        waitFor(hasText("S2 E1", substring = true))
        waitFor(hasText("Épisode précédent") and isEnabled())
        compose.onNodeWithText("Épisode précédent").performClick()
        waitFor(hasText("S1 E3", substring = true))
    }

    @Test
    fun titleWithoutStreamShowsUnavailableMessage() {
        // This title opens through search but has no stream, so Lecture must show the unavailable
        // message.
        open("Horizon", "L'Horizon perdu")
        compose.onNodeWithText("Lecture").performClick()
        compose.waitForText("Aucun flux disponible pour ce titre pour le moment.")
    }
}
