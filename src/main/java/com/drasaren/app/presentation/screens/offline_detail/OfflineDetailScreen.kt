package com.drasaren.app.presentation.screens.offline_detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.drasaren.app.domain.model.MediaDetails
import com.drasaren.app.presentation.components.FullScreenLoader
import com.drasaren.app.presentation.theme.DrasarenColors
import java.io.File

/** Starts loading; [selectedSeason] defaults to 1. */
data class OfflineDetailUiState(
    val isLoading: Boolean = true,
    val error: String? = null,
    val details: MediaDetails? = null,
    val selectedSeason: Int = 1,
    val episodes: List<OfflineEpisodeUi> = emptyList(),
    val isEpisodesLoading: Boolean = false,
)

/** A stored episode row merged with its catalogue metadata when reachable. */
data class OfflineEpisodeUi(
    val episodeNumber: Int,
    val name: String,
    val overview: String,
    val stillUrl: String?,
    val runtime: Int?,
    val downloadStatus: String,
    val playableUri: String?,
    val sizeFormatted: String,
    val qualityFormatted: String,
    val posterUrl: String?,
)

/** A series' downloaded seasons and episodes, usable offline. */
@Composable
fun OfflineDetailScreen(
    onBack: () -> Unit,
    onPlay: (Int, Int) -> Unit,
    viewModel: OfflineDetailViewModel,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val progress by viewModel.downloadProgressMap.collectAsStateWithLifecycle()
    val paused by viewModel.pausedDownloadKeys.collectAsStateWithLifecycle()
    val stats by viewModel.downloadStatsMap.collectAsStateWithLifecycle()
    val details = state.details
    Column(Modifier.fillMaxSize().background(DrasarenColors.background)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour", tint = Color.White)
            }
            Text(
                details?.title.orEmpty(),
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        when {
            state.isLoading -> FullScreenLoader()
            details == null -> Text(state.error.orEmpty(), color = DrasarenColors.textMuted, modifier = Modifier.padding(16.dp))
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (details.overview.isNotBlank()) {
                            Text(details.overview, color = DrasarenColors.textMuted, modifier = Modifier.padding(horizontal = 16.dp))
                        }
                        val seasons = details.seasons.map { it.seasonNumber }.ifEmpty { listOf(state.selectedSeason) }
                        LazyRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            modifier = Modifier.padding(horizontal = 16.dp),
                        ) {
                            items(seasons) { season ->
                                FilterChip(
                                    selected = season == state.selectedSeason,
                                    onClick = { viewModel.selectSeason(season) },
                                    label = { Text("Saison $season") },
                                )
                            }
                        }
                    }
                }
                if (!state.isEpisodesLoading && state.episodes.isEmpty()) {
                    item {
                        Text("Aucun épisode téléchargé pour cette saison.", color = DrasarenColors.textMuted, modifier = Modifier.padding(16.dp))
                    }
                }
                items(state.episodes, key = { it.episodeNumber }) { episode ->
                    val season = state.selectedSeason
                    val key = viewModel.episodeDownloadKey(season, episode.episodeNumber)
                    // A DOWNLOADING row whose job is gone (app killed) can be downloaded again.
                    val active = episode.downloadStatus == "DOWNLOADING" && key in progress &&
                        viewModel.isDownloadJobActive(key)
                    val mb = stats[key]?.let { " (%.0f / %.0f Mo)".format(it.downloadedBytes / 1e6, it.totalBytes / 1e6) }.orEmpty()
                    OfflineEpisodeRow(
                        episode = episode,
                        status = when {
                            active && key in paused -> "En pause · ${((progress[key] ?: 0f) * 100).toInt()} %$mb"
                            active -> "Téléchargement · ${((progress[key] ?: 0f) * 100).toInt()} %$mb"
                            episode.downloadStatus == "COMPLETED" ->
                                listOf(episode.sizeFormatted, episode.qualityFormatted).filter { it.isNotBlank() }.joinToString(" · ")
                            episode.downloadStatus == "FAILED" -> "Échec du téléchargement"
                            else -> "Non téléchargé"
                        },
                    ) {
                        when {
                            active -> {
                                val isPaused = key in paused
                                EpisodeAction(
                                    if (isPaused) Icons.Filled.PlayArrow else Icons.Filled.Pause,
                                    if (isPaused) "Reprendre" else "Pause",
                                ) { viewModel.toggleEpisodePause(season, episode.episodeNumber) }
                                EpisodeAction(Icons.Filled.Close, "Annuler") {
                                    viewModel.cancelEpisodeDownload(season, episode.episodeNumber)
                                }
                            }
                            episode.downloadStatus == "COMPLETED" ->
                                EpisodeAction(Icons.Filled.PlayArrow, "Lire") { onPlay(season, episode.episodeNumber) }
                            else -> EpisodeAction(Icons.Filled.Download, "Télécharger") { viewModel.downloadEpisode(episode) }
                        }
                        if (!active) {
                            EpisodeAction(Icons.Filled.Delete, "Supprimer") { viewModel.deleteEpisode(season, episode.episodeNumber) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun OfflineEpisodeRow(episode: OfflineEpisodeUi, status: String, actions: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(112.dp, 63.dp).clip(RoundedCornerShape(8.dp)).background(DrasarenColors.surface)) {
            AsyncImage(
                model = (episode.stillUrl ?: episode.posterUrl)?.let { if (it.startsWith("/")) File(it) else it },
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(
                "${episode.episodeNumber}. ${episode.name}",
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(status, color = DrasarenColors.textMuted, fontSize = 13.sp)
        }
        actions()
    }
}

@Composable
private fun EpisodeAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(icon, contentDescription = label, tint = Color.White)
    }
}
