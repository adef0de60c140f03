/*
 * Playable result of PlaybackRepository.resolve: proxied stream URL, served language and subtitle
 * tracks.
 */
package com.drasaren.app.domain.model

data class StreamSource(
    val streamUrl: String,
    val language: String,
    val subtitles: List<SubtitleTrack>
)
