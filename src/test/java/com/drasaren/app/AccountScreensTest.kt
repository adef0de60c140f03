/*
 * Drives sign-in, profile, settings and partnership screens end to end through MainActivity on
 * Robolectric, with StubBackend as the server. Each test sets account state on StubBackend and
 * launches the activity itself. It then steps through the UI by its visible French texts, reading
 * sign-in codes from StubBackend. A relaunch is how a test checks what survives a restart.
 */
package com.drasaren.app

import android.content.ClipboardManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drasaren.app.testing.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issues 4 (sign-in), 5 (profiles) and 13 (settings, partners), driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    /**
     * Order 0 makes StubBackend the outer rule, so it is ready before the compose rule starts and
     * outlives it.
     */
    @get:Rule(order = 0) val stub = StubBackend()
    /**
     * An empty rule launches no activity; launch opens and reopens MainActivity so that a test can
     * restart it.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val email = "lou@test.fr"

    private fun launch() {
        // Closes any earlier activity first, so only one MainActivity is on screen after a
        // relaunch.
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun close() { scenario?.close() }

    /**
     * Expects exactly one text field on screen, since onNode fails when several match.
     */
    private fun field() = compose.onNode(hasSetTextAction())
    private fun click(text: String) {
        compose.waitForText(text)
        val node = compose.onNodeWithText(text)
        runCatching { node.performScrollTo() } // only inside scrolling content
        node.performClick()
    }
    /**
     * True when no merged node has exactly this text; used to check that something is not shown.
     */
    private fun absent(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    private fun openDrawer() = compose.onNodeWithContentDescription("Profil").performClick()
    /**
     * Starts fresh, signs in through the UI as who, and waits for home once the first profile is
     * picked.
     */
    private fun home(who: String) {
        launch()
        compose.signIn(who)
        compose.waitForText("Tendances")
    }

    @Test
    fun signInRefusesBadEntriesAndSessionLastsUntilSignOut() {
        launch()
        click("Recevoir un code")
        compose.waitForText("Veuillez saisir une adresse e-mail valide.")
        field().performTextInput(email)
        click("Recevoir un code")
        compose.waitForText("Valider")
        val code = StubBackend.lastCode(email)
        // Picks a code that must differ from the real one: if the real code is 000000, 111111 is
        // typed, otherwise 000000.
        field().performTextInput(if (code == "000000") "111111" else "000000")
        click("Valider")
        compose.waitForText("Code invalide ou expiré.")
        field().performTextInput(code)
        click("Valider")
        compose.waitForText("lou")
        assertTrue(absent("Ajouter un profil")) // unpaid: no adding
        // The access state changes only on StubBackend, so the app is relaunched to load it. The
        // session must survive, with no sign-in screen shown.
        StubBackend.setAccount(email, accessState = "ACTIVE")
        launch()
        compose.waitForText("Ajouter un profil")
        assertTrue(absent("Recevoir un code"))
        click("lou")
        compose.waitForText("Tendances")
        openDrawer()
        click("Se déconnecter")
        compose.waitForText("Recevoir un code")
        // Relaunching after sign-out must still show sign-in, which shows the session was dropped.
        launch()
        compose.waitForText("Recevoir un code")
    }

    @Test
    fun profileWithPinIsCreatedChosenRenamedAndDeleted() {
        StubBackend.setAccount(email, accessState = "ACTIVE")
        home(email)
        openDrawer()
        click("Changer de profil")
        click("Ajouter un profil")
        // Suivant with an empty name must be refused.
        click("Suivant")
        compose.waitForText("Donnez un nom à ce profil.")
        field().performTextInput("Kids")
        compose.onNodeWithContentDescription("Avatar 2").performClick()
        click("Suivant")
        field().performTextInput("4321")
        click("Enregistrer")
        click("Kids")
        // No button is clicked after either PIN, so the screen checks the entry as it is typed.
        field().performTextInput("0000")
        compose.waitForText("Code PIN incorrect. Veuillez réessayer.")
        field().performTextInput("4321")
        compose.waitForText("Tendances")
        // The profile button shows the active profile's initial: K for Kids, and later L for lou.
        compose.onNode(hasContentDescription("Profil") and hasText("K")).assertExists()
        openDrawer()
        compose.onNodeWithText("Kids").assertExists()
        click("Changer de profil")
        click("lou")
        compose.waitForText("Tendances")
        compose.onNode(hasContentDescription("Profil") and hasText("L")).assertExists()
        openDrawer()
        click("Changer de profil")
        click("Gérer les profils")
        click("Kids")
        field().performTextReplacement("Enfants")
        click("Enregistrer")
        // The text field disappearing marks that the rename was saved and the editor closed.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        click("Enfants")
        click("Supprimer")
        compose.waitUntil(10_000) { absent("Enfants") }
        compose.onNodeWithText("lou").assertExists()
    }

    @Test
    fun settingsShowsUnpaidAccountAndCopiesAffiliateCode() {
        // This address is expected to be an unpaid account that holds the affiliate code INES10.
        val partner = "partner@drasaren.test"
        home(partner) // unpaid: behind the gate, the bar still leads to settings
        click("Paramètres")
        compose.waitForText(partner)
        compose.onNodeWithText("Aucun abonnement actif. Souscrivez", substring = true).assertExists()
        compose.onNodeWithText("INES10").assertExists()
        compose.onNodeWithContentDescription("Copier le code").performScrollTo().performClick()
        // Robolectric's clipboard keeps what the app copied, so the first clip item must equal the
        // code.
        val clip = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("INES10", clip.getItemAt(0).text.toString())
    }

    @Test
    fun partnersRefusesEmptyFormThenShowsRequestPending() {
        StubBackend.setAccount(email, accessState = "ACTIVE")
        home(email)
        click("Paramètres")
        click("Faire une demande de partenariat")
        click("Envoyer la demande")
        // Sending with the required fields empty must show this error.
        compose.waitForText("Veuillez remplir les champs obligatoires.")
        mapOf("Nom complet" to "Lou Test", "Téléphone" to "0600000000", "Plateforme" to "YouTube").forEach { (label, value) ->
            compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(value)
        }
        click("Envoyer la demande")
        compose.waitForText("Demande en attente")
        // Leaving and reopening the form must show the pending request together with its saved
        // name.
        compose.onNodeWithContentDescription("Retour").performClick()
        click("Faire une demande de partenariat")
        compose.waitForText("Demande en attente")
        compose.onNode(hasText("Lou Test")).assertExists()
    }
}
