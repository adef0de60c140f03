/*
 * Exercises the catalogue screens through MainActivity: home cards opening a detail, title and AI
 * search, the back stack around search, and favourites shared between home, the favourites tab and
 * profiles. The compose rule launches the activity itself inside the stub backend rule, and every
 * test runs on a 900 by 1200 dp window. One test routes image loads through a relay to record
 * which image paths the app requests.
 */
@file:OptIn(ExperimentalTestApi::class)

package com.drasaren.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.drasaren.app.core.ServerConfig
import com.drasaren.app.testing.StubBackend
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issues 6 and 7: home, search, AI search and favourites, driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1200dp")
class CatalogScreensTest {
    @get:Rule(order = 0) val stub = StubBackend()
    /**
     * Launches MainActivity before each test and exposes it as compose.activity, which the
     * back-press steps use.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val email = "lou@test.fr"
    private val phare = "Le Dernier Phare"
    private val nuit = "Nuit rouge sur Marseille"

    private fun paidHome() {
        StubBackend.setAccount(email, accessState = "ACTIVE")
        compose.signIn(email)
        compose.waitForText("Tendances")
    }

    /** The first bookmark of [title]'s cards. */
    private fun bookmark(title: String, desc: String) =
        compose.onAllNodes(hasContentDescription(desc) and hasAnyAncestor(hasText(title)))[0]

    @Test
    fun homeCardOpensDetailAndImagesComeFromTheImageHost() {
        // A CopyOnWriteArrayList lets the relay callback add entries while waitUntil reads them,
        // with no locking, whatever thread the relay uses.
        val seen = CopyOnWriteArrayList<String>()
        val images = StubBackend.relay { seen += it }
        // Pointing the image base at the relay's port makes every poster or backdrop request show
        // up in seen; it is set before sign-in so home's first images already use it.
        ServerConfig.imageBaseUrl = "http://127.0.0.1:${images.address.port}/img"
        paidHome()
        compose.waitUntil(10_000) { "img/p550.png" in seen } // a home poster
        compose.onAllNodesWithText(phare)[0].performClick()
        compose.waitForText("Lecture")
        compose.onNodeWithText("Un gardien de phare", substring = true).assertExists()
        compose.waitUntil(10_000) { "img/b550.png" in seen } // the detail's backdrop
        images.stop(0)
    }

    @Test
    fun searchShowsMatchesOrMessageAndAiReturnsCardsAndBackShowsHome() {
        paidHome()
        compose.onNodeWithText("Favoris").performClick()
        compose.waitForText("Aucun favori pour le moment.")
        compose.onNodeWithText("Recherche").performClick()
        compose.waitForText("Rechercher un titre")
        // A system back from search must return to home rather than leave the app.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntilDoesNotExist(hasText("Rechercher un titre"), 10_000)
        compose.waitForText("Tendances")
        compose.onNodeWithText("Recherche").performClick()
        compose.waitForText("Rechercher un titre")
        // onNode fails unless exactly one node matches, so this also checks the search field is
        // the only editable node.
        compose.onNode(hasSetTextAction()).performTextInput("phare")
        compose.onNodeWithText("Rechercher").performClick()
        compose.waitForText(phare)
        // Retour goes from the results back to the field, where performTextReplacement swaps the
        // old query for one with no match.
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("xyzzy")
        compose.onNodeWithText("Rechercher").performClick()
        compose.waitForText("Aucun résultat pour « xyzzy ».")
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.onNodeWithText("Recherche par IA").performClick()
        // With an empty prompt the AI button must be disabled.
        compose.onNodeWithText("Demander à l'IA").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("une tempête sur un phare")
        compose.onNodeWithText("Demander à l'IA").performClick()
        compose.waitForText(phare)
        // AI results are cards with the same bookmark action as home.
        bookmark(phare, "Ajouter aux favoris").assertExists()
        // Back from the AI search, then from home, leaves the app: no search entry stays behind.
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.waitForText("Tendances")
        // After Retour from AI search reaches home, one more back press must finish the activity.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun homeBookmarksListedInFavouritesRemovalFollowsCardsNewProfileEmpty() {
        // Signs in on the stub directly to get a token and add a second profile, with no PIN,
        // before the app signs in.
        val token = StubBackend.signIn(email)
        StubBackend.setAccount(email, accessState = "ACTIVE")
        StubBackend.post("api/profiles", """{"name":"Zoé","avatar":"","pin":null}""", token)
        paidHome()
        // Each bookmark click is followed by a wait for that card's icon to flip to Retirer des
        // favoris, so both saves are done before Favoris opens.
        bookmark(phare, "Ajouter aux favoris").performClick()
        compose.waitUntilAtLeastOneExists(hasContentDescription("Retirer des favoris") and hasAnyAncestor(hasText(phare)))
        bookmark(nuit, "Ajouter aux favoris").performClick()
        compose.waitUntilAtLeastOneExists(hasContentDescription("Retirer des favoris") and hasAnyAncestor(hasText(nuit)))
        compose.onNodeWithText("Favoris").performClick()
        compose.waitForText(nuit)
        compose.waitForText(phare)
        // Removing from the favourites list drops that card and keeps the other.
        bookmark(phare, "Retirer des favoris").performClick()
        compose.waitUntilDoesNotExist(hasText(phare), 10_000)
        compose.onNodeWithText(nuit).assertExists()
        compose.onNodeWithText("Accueil").performClick()
        compose.waitForText("Tendances")
        // Home's bookmarks must follow the removal: phare addable again, nuit still saved.
        bookmark(phare, "Ajouter aux favoris").assertExists()
        bookmark(nuit, "Retirer des favoris").assertExists()
        compose.onNodeWithContentDescription("Profil").performClick()
        // Switching to the new profile must show an empty list, because favourites belong to the
        // active profile.
        compose.onNodeWithText("Changer de profil").performClick()
        compose.waitForText("Zoé")
        compose.onNodeWithText("Zoé").performClick()
        compose.waitForText("Tendances")
        compose.onNodeWithText("Favoris").performClick()
        compose.waitForText("Aucun favori pour le moment.")
    }
}
