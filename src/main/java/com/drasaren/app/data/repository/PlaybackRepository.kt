/*
 * Fetches a stream for a title from the backend and packages it as a StreamSource inside a Result,
 * routing the stream and each kept subtitle URL through proxied.
 */
package com.drasaren.app.data.repository

import com.drasaren.app.core.ServerConfig
import com.drasaren.app.data.remote.drasaren.DrasarenApi
import com.drasaren.app.domain.model.MediaType
import com.drasaren.app.domain.model.StreamSource
import com.drasaren.app.domain.model.SubtitleTrack
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Résout un flux lisible pour un film/épisode via le backend, puis réécrit les URLs (HLS + sous-titres)
 * pour qu’elles passent par le proxy `/api/hls`.
 */
@Singleton
class PlaybackRepository @Inject constructor(
    private val api: DrasarenApi
) {
    companion object {
        const val LANG_VF = "vf"
        const val LANG_VOSTFR = "vostfr"
    }

    /**
     * Any exception from the API call or from a missing stream becomes a failed Result rather than
     * propagating.
     */
    suspend fun resolve(
        tmdbId: Int,
        type: MediaType,
        season: Int = 1,
        episode: Int = 1,
        language: String = LANG_VF
    ): Result<StreamSource> = runCatching {
        val dto = api.resolveStream(
            tmdbId.toString(),
            type.value,
            season,
            episode,
            language
        )

        // A null streamUrl fails with the backend's error text, or a default French message.
        val streamUrl = dto.streamUrl
            ?: throw IllegalStateException(dto.error ?: "Aucun flux disponible pour ce titre pour le moment.")

        val playableUrl = proxied(streamUrl)

        // The language the backend reports wins over the requested one.
        val effectiveLanguage = dto.lang ?: language

        // Les sous-titres sans URL sont ignorés.
        val subtitles = dto.allSubtitles.orEmpty().mapNotNull { s ->
            val rawUrl = s.url ?: return@mapNotNull null
            // Missing language or label default to French.
            SubtitleTrack(
                s.lang ?: "fr",
                s.label ?: "Français",
                proxied(rawUrl)
            )
        }

        StreamSource(
            streamUrl = playableUrl,
            language = effectiveLanguage,
            subtitles = subtitles
        )
    }

    private fun proxied(absoluteUrl: String): String {
        // Encoding the whole URL keeps its slashes and query inside one parameter, e.g. a/b?x=1
        // becomes a%2Fb%3Fx%3D1.
        val encoded = URLEncoder.encode(absoluteUrl, StandardCharsets.UTF_8.name())
        return "${ServerConfig.proxyBaseUrl}api/hls?url=$encoded"
    }
}
