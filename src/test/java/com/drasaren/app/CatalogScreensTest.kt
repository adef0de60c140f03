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
import com.drasaren.app.testing.StubBackend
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
    fun homeRowsBehindGateUntilPaidThenCardOpensDetail() {
        compose.signIn(email)
        compose.waitForText("Aucun abonnement actif")
        compose.waitForText("Tendances")
        StubBackend.setAccount(email, accessState = "ACTIVE")
        compose.onNodeWithText("Actualiser").performClick()
        compose.waitUntilDoesNotExist(hasText("Aucun abonnement actif"), 10_000)
        compose.onAllNodesWithText(phare)[0].performClick()
        compose.waitForText("Lecture")
        compose.onNodeWithText("Un gardien de phare", substring = true).assertExists()
    }

    @Test
    fun searchShowsMatchesOrMessageAndAiReturnsCards() {
        paidHome()
        compose.onNodeWithText("Recherche").performClick()
        compose.waitForText("Rechercher un titre")
        compose.onNode(hasSetTextAction()).performTextInput("phare")
        compose.onNodeWithText("Rechercher").performClick()
        compose.waitForText(phare)
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("xyzzy")
        compose.onNodeWithText("Rechercher").performClick()
        compose.waitForText("Aucun résultat pour « xyzzy ».")
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.onNodeWithText("Recherche par IA").performClick()
        compose.onNodeWithText("Demander à l'IA").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("une tempête sur un phare")
        compose.onNodeWithText("Demander à l'IA").performClick()
        compose.waitForText(phare)
        bookmark(phare, "Ajouter aux favoris").assertExists()
    }

    @Test
    fun homeBookmarksListedInFavouritesRemovalFollowsCardsNewProfileEmpty() {
        val token = StubBackend.signIn(email)
        StubBackend.setAccount(email, accessState = "ACTIVE")
        StubBackend.post("api/profiles", """{"name":"Zoé","avatar":"","pin":null}""", token)
        paidHome()
        bookmark(phare, "Ajouter aux favoris").performClick()
        compose.waitUntilAtLeastOneExists(hasContentDescription("Retirer des favoris") and hasAnyAncestor(hasText(phare)))
        bookmark(nuit, "Ajouter aux favoris").performClick()
        compose.waitUntilAtLeastOneExists(hasContentDescription("Retirer des favoris") and hasAnyAncestor(hasText(nuit)))
        compose.onNodeWithText("Favoris").performClick()
        compose.waitForText(nuit)
        compose.waitForText(phare)
        bookmark(phare, "Retirer des favoris").performClick()
        compose.waitUntilDoesNotExist(hasText(phare), 10_000)
        compose.onNodeWithText(nuit).assertExists()
        compose.onNodeWithText("Accueil").performClick()
        compose.waitForText("Tendances")
        bookmark(phare, "Ajouter aux favoris").assertExists()
        bookmark(nuit, "Retirer des favoris").assertExists()
        compose.onNodeWithContentDescription("Profil").performClick()
        compose.onNodeWithText("Changer de profil").performClick()
        compose.waitForText("Zoé")
        compose.onNodeWithText("Zoé").performClick()
        compose.waitForText("Tendances")
        compose.onNodeWithText("Favoris").performClick()
        compose.waitForText("Aucun favori pour le moment.")
    }
}
