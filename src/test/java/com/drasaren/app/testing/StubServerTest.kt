package com.drasaren.app.testing

import com.drasaren.app.testing.StubBackend.Companion.call
import com.drasaren.app.testing.StubBackend.Companion.get
import com.drasaren.app.testing.StubBackend.Companion.post
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import java.net.URLEncoder

/** The stand-in backend answers from its data and state (plain JVM, over HTTP). */
class StubServerTest {
    @get:Rule val stub = StubBackend()

    private fun field(json: String, name: String) =
        Regex("\"$name\"\\s*:\\s*\"([^\"]+)\"").find(json)!!.groupValues[1]

    @Test
    fun wrongCodeIsRefused() {
        post("auth/code", """{"email":"lou@test.fr"}""")
        val wrong = if (StubBackend.lastCode("lou@test.fr") == "000000") "111111" else "000000"
        val r = call("POST", "auth/verify", """{"email":"lou@test.fr","code":"$wrong"}""")
        assertEquals(401, r.first)
        assertTrue(r.second.contains("Code invalide"))
    }

    @Test
    fun favouriteAndCreatedProfileAreListedAndWrongPinRefused() {
        val t = StubBackend.signIn("lou@test.fr")
        val first = field(get("api/profiles", t), "id")
        post("api/favorites", """{"profileId":"$first","mediaId":"550","mediaType":"movie","title":"Le Dernier Phare"}""", t)
        assertTrue(get("api/favorites?profileId=$first", t).contains("\"mediaId\": \"550\""))

        val body = """{"name":"Kid","avatar":null,"pin":"1234"}"""
        assertEquals(403, call("POST", "api/profiles", body, t).first)
        StubBackend.setAccount("lou@test.fr", accessState = "ACTIVE")
        val kid = field(post("api/profiles", body, t), "id")
        assertTrue(get("api/profiles", t).contains("\"$kid\""))
        assertTrue(post("api/profiles/$kid/verify-pin", """{"pin":"0000"}""", t).contains("false"))
        assertTrue(post("api/profiles/$kid/verify-pin", """{"pin":"1234"}""", t).contains("true"))
    }

    @Test
    fun proxiedPlaylistNamesOnlyProxiedUris() {
        val t = StubBackend.signIn("lou@test.fr")
        val url = field(get("api/vf?tmdbId=550&type=movie&season=1&episode=1&lang=vf", t), "streamUrl")
        var text = get("api/hls?url=" + URLEncoder.encode(url, "UTF-8"))
        repeat(2) { // master, then a variant
            val uris = text.lines().filter { it.isNotBlank() && !it.startsWith("#") }
            assertTrue(text, uris.isNotEmpty() && uris.all { it.startsWith(StubBackend.base + "api/hls?url=") })
            text = get(uris.last().removePrefix(StubBackend.base))
        }
        assertEquals('G', text[0]) // MPEG-TS sync byte 0x47
    }
}
