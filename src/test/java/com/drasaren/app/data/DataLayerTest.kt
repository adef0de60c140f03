/*
 * Checks the repositories directly against the stub backend, built from NetworkModule's own
 * providers and a SessionStore on the Robolectric context. One test maps a series, its episodes
 * and home rows, and turns failures into user messages. The other signs in by email code, lists
 * profiles, checks a PIN, and shows favourite keys follow the selected profile, with sign-out
 * dropping that profile.
 */
package com.drasaren.app.data

import androidx.test.core.app.ApplicationProvider
import com.drasaren.app.core.userMessage
import com.drasaren.app.data.local.SessionStore
import com.drasaren.app.data.repository.AuthRepository
import com.drasaren.app.data.repository.CatalogRepository
import com.drasaren.app.data.repository.LibraryRepository
import com.drasaren.app.data.repository.ProfileRepository
import com.drasaren.app.di.NetworkModule
import com.drasaren.app.domain.model.MediaItem
import com.drasaren.app.domain.model.MediaType
import com.drasaren.app.testing.StubBackend
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Repositories against the stand-in backend, wired as NetworkModule wires them. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    @get:Rule val stub = StubBackend()
    private val gson = NetworkModule.provideGson()
    private val store = SessionStore(ApplicationProvider.getApplicationContext())
    /**
     * The client and the repositories share this store, which is what lets the token saved at
     * sign-in authorise the later calls.
     */
    private val client = NetworkModule.provideOkHttpClient(store)

    @Test
    fun catalogMapsAndErrorsBecomeUserMessages() = runBlocking {
        val catalog = CatalogRepository(NetworkModule.provideCatalogApi(client, gson))
        val tv = catalog.tv(1399).getOrThrow()
        assertEquals(MediaType.TV, tv.mediaType)
        assertEquals(2, tv.seasonCount)
        assertTrue(catalog.episodes(1399, tv.seasons[0].seasonNumber).getOrThrow().isNotEmpty())
        // A movie asked for as MediaType.MOVIE has no seasons, so getSeasonDetails returns null
        // rather than failing.
        assertNull(catalog.getSeasonDetails(550, 1, MediaType.MOVIE))
        assertTrue(catalog.homeRows().getOrThrow().all { it.items.isNotEmpty() })

        // An unknown id fails, and the error must map to the not-found message.
        val notFound = catalog.movie(999_999).exceptionOrNull()!!
        assertEquals("Titre introuvable.", notFound.userMessage("x"))
        assertEquals("Titre introuvable.", notFound.userMessage("x")) // body still readable
        // Network errors get a fixed prefix; IllegalStateException keeps its own message;
        // cancellation and other exceptions fall back to the given default.
        assertTrue(IOException().userMessage("x").startsWith("Connexion impossible."))
        assertEquals("m", IllegalStateException("m").userMessage("x"))
        assertEquals("x", CancellationException("m").userMessage("x"))
        assertEquals("x", RuntimeException("m").userMessage("x"))
    }

    @Test
    fun tokenAuthorisesAndFavoriteKeysFollowTheActiveProfile() = runBlocking {
        val email = "famille@drasaren.test"
        val api = NetworkModule.provideDrasarenApi(client, gson)
        val auth = AuthRepository(NetworkModule.provideAuthApi(client, gson), store)
        val profiles = ProfileRepository(api, store)
        val library = LibraryRepository(api, store)
        val item = MediaItem(550, "Le Dernier Phare", MediaType.MOVIE, null, null, "", "1999", 8.0)
        // With no profile selected, toggleFavorite returns false.
        assertFalse(library.toggleFavorite(item)) // no profile: nothing sent

        // Padding the email with spaces checks requestCode trims it, since the stub's code is then
        // looked up by the bare address.
        auth.requestCode(" $email ").getOrThrow()
        auth.verifyCode(StubBackend.lastCode(email)).getOrThrow()
        assertTrue(auth.isSignedIn().first())
        val all = profiles.list().getOrThrow()
        val papa = all.first { it.name == "Papa" }
        val lea = all.first { it.name == "Léa" }
        // A wrong PIN is a successful call returning false, not a failure.
        assertEquals(false, profiles.verifyPin(papa.id, "0000").getOrThrow())

        profiles.select(lea)
        assertTrue(library.toggleFavorite(item))
        // A new repository on the same store must still see the favourite, so the keys come from
        // the backend for the selected profile, not from the first instance's memory.
        val fresh = LibraryRepository(api, store)
        withTimeout(10_000) { fresh.favoriteKeys.first { "movie-550" in it } }
        // Selecting the other profile must empty the keys.
        profiles.select(papa)
        withTimeout(10_000) { fresh.favoriteKeys.first { it.isEmpty() } }

        // Sign-out must also clear the selected profile.
        auth.signOut()
        assertFalse(auth.isSignedIn().first())
        assertNull(store.currentProfile())
    }
}
