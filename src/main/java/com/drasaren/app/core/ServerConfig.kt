package com.drasaren.app.core

/**
 * Server addresses, read when the singletons that use them are created. The defaults are the
 * app's own hosts; a run on this machine points every one at the stand-in backend before the
 * activity starts.
 */
object ServerConfig {
    /** Backend of [com.drasaren.app.data.remote.drasaren.DrasarenApi] (routes "api/..."). */
    @Volatile var apiBaseUrl: String = "https://api.vod-portal.example/"

    /** Sign-in service (e-mail code). */
    @Volatile var authBaseUrl: String = "https://auth.vod-portal.example/"

    /** Catalogue service read by CatalogRepository. */
    @Volatile var catalogBaseUrl: String = "https://catalog.vod-portal.example/"

    /** Image host; image paths such as "/p550.png" are appended to it. */
    @Volatile var imageBaseUrl: String = "https://images.vod-portal.example"

    /** HLS proxy that PlaybackRepository rewrites stream URLs to ("api/hls?url=..."). */
    @Volatile var proxyBaseUrl: String = "https://streamproxy.example/"
}
