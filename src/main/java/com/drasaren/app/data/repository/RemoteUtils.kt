package com.drasaren.app.data.repository

import com.drasaren.app.core.ServerConfig
import retrofit2.HttpException
import retrofit2.Response

/** A non-2xx [Response] throws like a body-returning call would. */
internal fun Response<*>.orThrow() {
    if (!isSuccessful) throw HttpException(this)
}

/** "/p550.png" -> image host URL; absolute URLs are kept, blank paths give null. */
internal fun imageUrl(path: String?): String? = when {
    path.isNullOrBlank() -> null
    path.startsWith("http") -> path
    else -> ServerConfig.imageBaseUrl + (if (path.startsWith("/")) path else "/$path")
}

/** Inverse of [imageUrl]: the path sent back to the backend. */
internal fun imagePath(url: String?): String? =
    url?.takeIf { it.isNotBlank() }?.removePrefix(ServerConfig.imageBaseUrl)
