/*
 * One episode: number, name, overview, optional still image URL and runtime.
 */
package com.drasaren.app.domain.model

data class EpisodeItem(
    val episodeNumber: Int,
    val name: String,
    val overview: String,
    val stillUrl: String?,
    val runtime: Int?
)
