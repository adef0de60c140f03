/*
 * Drives MainActivity under Robolectric, with the StubBackend rule as its server, to check where
 * the app starts, what the subscription gate covers, bottom-bar and drawer navigation, and the
 * offline, update and rating prompts. The activity is launched by hand through ActivityScenario on
 * an empty compose rule, so a test can close and relaunch it mid-run and see what survives a
 * restart. Account state is set on the stub before sign-in. Some tests reach into
 * AppShellViewModel and its SessionStore to read or plant persisted values between launches.
 */
@file:OptIn(ExperimentalTestApi::class)

package com.drasaren.app

import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drasaren.app.data.local.SessionStore
import com.drasaren.app.presentation.AppShellViewModel
import com.drasaren.app.testing.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.time.Duration

/** Issues 2 and 12: start destination and app shell, driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    /**
     * Order 0 makes the stub rule the outer one, so the backend is up before the compose rule
     * starts and still up while it tears down.
     */
    @get:Rule(order = 0) val stub = StubBackend()
    /**
     * An empty rule starts no activity; launch() supplies one, so a test can relaunch MainActivity
     * and still query it through this rule.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val email = "lou@test.fr"

    /**
     * Closes any running scenario first so that only one MainActivity is alive; a relaunch then
     * sees only persisted state, such as the signed-in session.
     */
    private fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * The safe call is needed because the field stays null until launch() runs.
     */
    @After fun close() { scenario?.close() }

    /**
     * The account is made ACTIVE on the stub before launch and sign-in, so sign-in lands on the
     * unlocked home and its Tendances row is the wait target.
     */
    private fun paidHome() {
        StubBackend.setAccount(email, accessState = "ACTIVE")
        launch()
        compose.signIn(email)
        compose.waitForText("Tendances")
    }

    /**
     * Gets the view model through a ViewModelProvider on the activity, so it is the same instance
     * the screens use; onActivity runs the block on the main thread before returning, so vm is set
     * by then. scenario must already be launched.
     */
    private fun shellModel(): AppShellViewModel {
        lateinit var vm: AppShellViewModel
        scenario!!.onActivity { vm = ViewModelProvider(it)[AppShellViewModel::class.java] }
        return vm
    }

    /**
     * Reads the private sessionStore field by reflection, so this breaks if the field is renamed
     * or changes type.
     */
    private fun sessionStore(vm: AppShellViewModel) = AppShellViewModel::class.java.getDeclaredField("sessionStore")
        .apply { isAccessible = true }.get(vm) as SessionStore

    /**
     * Fetches the user's review record from the stub, using a token from StubBackend.signIn.
     */
    private fun review() = StubBackend.get("api/app/reviews/mine", StubBackend.signIn(email))

    @Test
    fun newInstallStartsOnLoginAndSignedInProfileReopensOnHome() {
        // With nothing stored yet, the first launch must show the login screen.
        launch()
        compose.waitForText("Recevoir un code")
        paidHome()
        compose.onNodeWithText("Accueil").assertExists()
        // Relaunching after sign-in must skip login and open straight on home.
        launch()
        compose.waitForText("Tendances")
        compose.onNodeWithText("Accueil").assertExists()
        assertTrue(compose.onAllNodes(hasText("Recevoir un code")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun gateCoversUnpaidHomeUntilPaidAndRefreshedButNotTheBottomBar() {
        launch()
        // No access state is set for this account before sign-in, and the test expects the gate
        // over home.
        compose.signIn("partner@drasaren.test")
        compose.waitForText("Aucun abonnement actif")
        compose.onNodeWithText("Bonjour Inès,").assertExists()
        compose.onNodeWithText("Voir les abonnements").assertExists()
        // The bottom bar stays usable under the gate: downloads and settings both open.
        compose.onNodeWithText("Téléchargements").performClick()
        compose.waitForText("Aucun téléchargement pour le moment.")
        compose.onNodeWithText("Paramètres").performClick()
        // Settings repeats the notice; the substring match allows text after it, within 15
        // seconds.
        compose.waitUntilAtLeastOneExists(hasText("Aucun abonnement actif. ", substring = true), 15_000)
        // Signing out and back in must bring the gate back, since nothing on the account changed.
        compose.onNodeWithContentDescription("Profil").performClick()
        compose.onNodeWithText("Se déconnecter").performClick()
        compose.waitForText("Recevoir un code")
        compose.signIn("partner@drasaren.test")
        compose.waitForText("Aucun abonnement actif")
        // The account turns ACTIVE on the stub while the gate is up; the test relies on Actualiser
        // to clear the gate within 10 seconds.
        StubBackend.setAccount("partner@drasaren.test", accessState = "ACTIVE")
        compose.onNodeWithText("Actualiser").performClick()
        compose.waitUntilDoesNotExist(hasText("Aucun abonnement actif"), 10_000)
    }

    @Test
    fun bottomBarAndDrawerReachTheirRoutes() {
        paidHome()
        compose.onNodeWithText("Recherche").performClick()
        compose.waitForText("Rechercher un titre")
        compose.onNodeWithContentDescription("Profil").performClick()
        compose.onNodeWithText("Mes favoris").performClick()
        compose.waitForText("Aucun favori pour le moment.")
    }

    @Test
    fun offlineLeadsToDownloadsAndOverlayActionReturnsThere() {
        paidHome()
        val cm = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSystemService(ConnectivityManager::class.java)
        // Clearing the active network and calling onLost on every registered callback covers both
        // code that reads the current network state and code that listens for changes.
        shadowOf(cm).setActiveNetworkInfo(null)
        shadowOf(cm).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        compose.waitForText("Aucun téléchargement pour le moment.") // a lost network leads to downloads
        // On home while offline the overlay shows; its action must lead back to downloads and the
        // overlay must go.
        compose.onNodeWithText("Accueil").performClick()
        compose.waitForText("Vous êtes hors ligne")
        compose.onNodeWithText("Accéder à mes téléchargements").performClick()
        compose.waitForText("Aucun téléchargement pour le moment.")
        compose.waitUntilDoesNotExist(hasText("Vous êtes hors ligne"), 5_000)
    }

    @Test
    fun newerVersionPromptsOnceAndLaterKeepsItAway() {
        // The stub advertises version 2.0, which the test expects to trigger the update prompt
        // after sign-in.
        StubBackend.setAppVersion("2.0", "https://drasaren.test/app.apk")
        paidHome()
        compose.waitForText("Nouvelle version disponible")
        compose.onNodeWithText("Plus tard").performClick()
        compose.waitUntilDoesNotExist(hasText("Nouvelle version disponible"), 5_000)
        val store = sessionStore(shellModel())
        // Polls the stored dismissed version, as the write may land after the dialog closes.
        compose.waitUntil(5_000) { runBlocking { store.dismissedUpdateVersion() } == "2.0" } // "Plus tard" kept
        launch()
        compose.waitForText("Tendances")
        // After the relaunch, the saved dismissal must keep the prompt away once compose.settle()
        // has returned.
        compose.settle()
        assertTrue(compose.onAllNodes(hasText("Nouvelle version disponible")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun duePromptSendsFourStarsButNeverZero() {
        paidHome()
        val vm = shellModel()
        val store = sessionStore(vm)
        // Waits for the app's own first-launch mark, so the back-dated value planted next is
        // written after it and isn't replaced by it.
        compose.waitUntil(10_000) { runBlocking { store.ratePromptAt() } != null } // first-launch mark written
        // Back-dates the last prompt by 5 days (5 × 24 × 3600 × 1000 = 432,000,000 ms) so the next
        // launch finds the prompt due.
        runBlocking { store.markRatePrompted(System.currentTimeMillis() - 5L * 24 * 3600 * 1000) }
        // A zero rating must be refused at once: submitting stays false and the stub still reports
        // no review.
        vm.submitRating(0, "")
        assertFalse(vm.ratePrompt.value.submitting)
        assertTrue(review().contains("\"hasReviewed\": false"))
        launch()
        compose.waitForText("Tendances")
        // Each poll advances Robolectric's main looper by 31 seconds, so delayed main-thread work
        // posted by the app runs without real waiting; polling stops once Pas maintenant shows.
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
            compose.onAllNodes(hasText("Pas maintenant")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("4 étoiles").performClick()
        compose.onNodeWithText("Noter").performClick()
        compose.waitForText("Merci pour votre avis !")
        // The review body doubles as the failure message, so a failed assert prints what the stub
        // stored.
        assertTrue(review(), review().contains("\"rating\": 4"))
    }
}
