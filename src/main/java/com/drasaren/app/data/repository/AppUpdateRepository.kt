package com.drasaren.app.data.repository

import com.drasaren.app.data.remote.drasaren.DrasarenApi

import javax.inject.Inject
import javax.inject.Singleton

/** Vérifie la dernière version Drasaren pour l'update in-app (silencieux en cas d'erreur). */
@Singleton
class AppUpdateRepository @Inject constructor(
    private val api: DrasarenApi,
) {
    /**
     * Any failure returns null, the same result as no update.
     */
    suspend fun latest(): LatestAppVersion? = runCatching {
        val dto = api.latestAppVersion()
        // A blank version counts as none, and a missing url becomes an empty string.
        val version = dto.version?.takeIf { it.isNotBlank() }
        if (version != null) LatestAppVersion(version, dto.url.orEmpty()) else null
    }.getOrNull()
}
