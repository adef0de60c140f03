@file:OptIn(ExperimentalTestApi::class)

package com.drasaren.app

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.drasaren.app.testing.StubBackend
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Not a test: launches the app against the stand-in backend, prints the texts on screen and writes
 * target/screenshots/app.png. With -Dlaunch.email=<e-mail> it also signs in, picks the first profile
 * and writes home.png. Run: mvn test -Dtest=AppLauncher [-Dlaunch.email=lou@test.fr]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule(order = 0) val stub = StubBackend()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        compose.settle()
        show("app")
        val email = System.getProperty("launch.email")?.takeIf { it.isNotBlank() } ?: return
        compose.signIn(email)
        compose.settle()
        show("home")
    }

    private fun show(name: String) {
        println("== $name ==")
        compose.screenTexts().forEach(::println)
        val dir = File("target/screenshots").apply { mkdirs() }
        val bitmap = compose.onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap()
        File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("-> ${File(dir, "$name.png").absolutePath}")
    }
}

/** Every text (and content description, in brackets) of every window, in tree order. */
internal fun ComposeTestRule.screenTexts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "«${it.text}»" }
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
        n.children.forEach(::walk)
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    return out
}

/** Waits until the screen's texts stop changing (network loads done). */
internal fun ComposeTestRule.settle() {
    var last: List<String>? = null
    var stable = 0
    val end = System.currentTimeMillis() + 20_000
    while (stable < 3 && System.currentTimeMillis() < end) {
        Thread.sleep(200)
        waitForIdle()
        val now = screenTexts()
        stable = if (now == last && now.isNotEmpty()) stable + 1 else 0
        last = now
    }
}

internal fun ComposeTestRule.waitForText(text: String, timeout: Long = 15_000) =
    waitUntilAtLeastOneExists(hasText(text), timeout)

/** Signs in as the user does: e-mail, code read from the stand-in, then the first profile. */
internal fun ComposeTestRule.signIn(email: String) {
    val token = StubBackend.signIn(email)
    val profile = Regex("\"name\"\\s*:\\s*\"([^\"]+)\"").find(StubBackend.get("api/profiles", token))!!.groupValues[1]
    waitForText("Recevoir un code")
    onNode(hasSetTextAction()).performTextReplacement(email) // the field may keep the last address
    onNodeWithText("Recevoir un code").performClick()
    waitForText("Valider")
    onNode(hasSetTextAction()).performTextInput(StubBackend.lastCode(email))
    onNodeWithText("Valider").performClick()
    waitForText(profile)
    onNodeWithText(profile).performClick()
}

/** Opens [title]'s detail from home as the user does: the search icon, [query], then the result. */
internal fun ComposeTestRule.openTitle(query: String, title: String) {
    onNodeWithContentDescription("Rechercher").performClick()
    onNode(hasSetTextAction()).performTextInput(query)
    onNodeWithText("Rechercher").performClick()
    waitForText(title)
    onNodeWithText(title).performClick()
    waitUntilAtLeastOneExists(hasTestTag("detail_list"), 15_000)
}

/** Scrolls the detail to [matcher] once it has loaded (episodes load apart). */
internal fun ComposeTestRule.scrollDetailTo(matcher: SemanticsMatcher) =
    waitUntil(15_000) { runCatching { onNodeWithTag("detail_list").performScrollToNode(matcher) }.isSuccess }

/** Robolectric's clock stands still unless moved: the player's own thread needs it to run. */
internal fun ComposeTestRule.untilPlayer(condition: () -> Boolean) = waitUntil(30_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    condition()
}

/** Waits until the player's position has moved past 0:00 in a known duration: the media plays. */
internal fun ComposeTestRule.untilPlayed() = untilPlayer {
    screenTexts().any { Regex("(\\d+:\\d\\d) / (\\d+:\\d\\d)").matchEntire(it)?.groupValues?.drop(1)?.none { t -> t == "0:00" } == true }
}
