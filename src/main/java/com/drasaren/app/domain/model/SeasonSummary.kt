/*
 * One season's number, name, optional poster and air date, and episode count.
 */
package com.drasaren.app.domain.model

data class SeasonSummary(
    val seasonNumber: Int,
    val name: String,
    val posterUrl: String?,
    val airDate: String?,
    val episodeCount: Int
)
