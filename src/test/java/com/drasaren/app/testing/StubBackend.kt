/*
 * Acts as a JUnit rule that, before each test, resets the backend through _test/reset and points
 * every ServerConfig base URL at one backend. That URL comes lazily from the drasaren.stub system
 * property. Failing that, it comes from starting stubs/server.py with python3 once and storing its
 * address in the property. The companion helpers send raw HTTP through HttpURLConnection, build
 * JSON bodies by hand with q, and pull codes and tokens from replies with regexes. relay starts a
 * proxy that rewrites playlist URLs to point back at itself.
 */
package com.drasaren.app.testing

import com.drasaren.app.core.ServerConfig
import com.sun.net.httpserver.HttpServer
import org.junit.rules.ExternalResource
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLEncoder

/**
 * Points [ServerConfig] at the stand-in backend (stubs/server.py, one per JVM, or the URL of property
 * `drasaren.stub`) and resets its state before each test. Helpers: `StubBackend.lastCode(email)`, ...
 */
class StubBackend : ExternalResource() {
    override fun before() {
        // The reset uses base directly, so it does not depend on ServerConfig having been set.
        post("_test/reset", "{}")
        ServerConfig.apiBaseUrl = base
        ServerConfig.authBaseUrl = base
        ServerConfig.proxyBaseUrl = base
        // base ends with "/", so the catalog URL keeps a trailing slash while the image URL has
        // none, and callers append "/name".
        ServerConfig.catalogBaseUrl = base + "catalog/"
        ServerConfig.imageBaseUrl = base + "img"
    }

    companion object {
        private const val PROP = "drasaren.stub"

        /** "http://127.0.0.1:PORT/"; the property lets every sandbox of the JVM share the process. */
        val base: String by lazy { (System.getProperty(PROP) ?: start()).trimEnd('/') + "/" }

        /**
         * Synchronized and re-checks the property, so a process started by an earlier call is
         * reused rather than launched twice.
         */
        @Synchronized
        private fun start(): String {
            System.getProperty(PROP)?.let { return it }
            // Walks up from the working directory to the first folder containing stubs/server.py,
            // and errors if there is none.
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            while (dir != null && !File(dir, "stubs/server.py").isFile) dir = dir.parentFile
            val script = File(dir ?: error("stubs/server.py introuvable"), "stubs/server.py")
            // "--port 0" lets the script choose its port, and stderr goes to drasaren-stub.log in
            // the temp directory.
            val p = ProcessBuilder("python3", script.path, "--port", "0")
                .redirectError(File(System.getProperty("java.io.tmpdir"), "drasaren-stub.log"))
                .start()
            // The child Python process is destroyed when the JVM exits.
            Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
            val out = p.inputStream.bufferedReader()
            // The first stdout line is expected to read "LISTENING <port>". For example,
            // "LISTENING 40123" gives "40123".
            val port = (out.readLine() ?: error("stub server did not start")).removePrefix("LISTENING ").trim()
            // A daemon thread drains the remaining stdout so the child never blocks on a full
            // pipe.
            Thread { out.forEachLine { } }.apply { isDaemon = true }.start()
            return "http://127.0.0.1:$port/".also { System.setProperty(PROP, it) }
        }

        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
        /**
         * Builds a JSON string literal: null becomes bare null, and backslashes and quotes are
         * escaped, so a"b becomes "a\"b".
         */
        private fun q(s: String?) = if (s == null) "null" else "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

        /** Raw call -> (status, body). */
        fun call(method: String, path: String, json: String? = null, token: String? = null): Pair<Int, String> {
            // The leading slash is dropped because base already ends with "/".
            val c = URL(base + path.removePrefix("/")).openConnection() as HttpURLConnection
            c.requestMethod = method
            if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
            if (json != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(json.toByteArray()) }
            }
            val code = c.responseCode
            // For status 400 and above the body comes from errorStream, and an absent stream gives
            // "".
            val body = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty()
            return code to body
        }

        /**
         * Any non-2xx status throws IllegalStateException carrying the label, status and body.
         */
        private fun ok(r: Pair<Int, String>, what: String): String =
            if (r.first in 200..299) r.second else throw IllegalStateException("$what -> ${r.first} ${r.second}")

        fun get(path: String, token: String? = null): String = ok(call("GET", path, null, token), path)
        fun post(path: String, json: String, token: String? = null): String = ok(call("POST", path, json, token), path)

        /**
         * Extracts the digit string of the "code" field, and the !! throws if the reply has none.
         */
        fun lastCode(email: String): String =
            Regex("\"code\"\\s*:\\s*\"(\\d+)\"").find(get("_test/last-code?email=${enc(email)}"))!!.groupValues[1]

        /** Requests a code and trades it for a session token, as the app does. */
        fun signIn(email: String): String {
            post("auth/code", "{\"email\":${q(email)}}")
            val r = post("auth/verify", "{\"email\":${q(email)},\"code\":${q(lastCode(email))}}")
            // The session token is read from the "token" field of the verify reply.
            return Regex("\"token\"\\s*:\\s*\"([^\"]+)\"").find(r)!!.groupValues[1]
        }

        /** accessState "ACTIVE" = paid, role "admin"; null leaves the field. */
        fun setAccount(email: String, accessState: String? = null, role: String? = null) {
            // Null arguments are sent as JSON null.
            post("_test/account", "{\"email\":${q(email)},\"accessState\":${q(accessState)},\"role\":${q(role)}}")
        }

        /** Passes each request to the stand-in once [onRequest] has seen (or held) it; its playlists lead back here. */
        fun relay(onRequest: (String) -> Unit): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val path = ex.requestURI.toString().removePrefix("/").also(onRequest)
                val c = URL(base + path).openConnection() as HttpURLConnection
                val code = c.responseCode
                var bytes = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
                // Only playlist responses are rewritten, so the segment URLs they list also pass
                // through this relay.
                if (c.contentType.orEmpty().contains("mpegurl")) {
                    bytes = bytes.decodeToString().replace(base, "http://127.0.0.1:${address.port}/").toByteArray()
                }
                // The upstream status is passed on unchanged.
                ex.sendResponseHeaders(code, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }

        fun setAppVersion(version: String, url: String) {
            // Sets the version and URL that the backend reports.
            post("_test/app-version", "{\"version\":${q(version)},\"url\":${q(url)}}")
        }
    }
}
