/*
 * Immutable state for the player screen, gathering the stream, details, episode position and list,
 * comments, draft text and selected tab; each change produces a new instance through copy.
 */
package com.drasaren.app.presentation.screens.player

import com.drasaren.app.domain.model.Comment
import com.drasaren.app.domain.model.EpisodeItem
import com.drasaren.app.domain.model.MediaDetails
import com.drasaren.app.domain.model.StreamSource

/**
 * The defaults form the starting state: loading true, no source or details, season and episode 1,
 * empty lists and the details tab.
 */
data class PlayerUiState(
    val loading: Boolean = true,
    val source: StreamSource? = null,
    val details: MediaDetails? = null,
    val language: String = "vf",
    val message: String? = null,
    val season: Int = 1,
    val episode: Int = 1,
    val selectedSeason: Int = 1,
    val episodes: List<EpisodeItem> = emptyList(),
    val episodesLoading: Boolean = false,
    val comments: List<Comment> = emptyList(),
    val commentDraft: String = "",
    val postingComment: Boolean = false,
    val selectedTab: PlayerTab = PlayerTab.DETAILS,
    val nextEpisode: NextEpisodeInfo? = null,
    val previousEpisode: NextEpisodeInfo? = null,
    val showNextEpisodePrompt: Boolean = false,
    val isLocal: Boolean = false
)
