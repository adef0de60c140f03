/*
 * Detail page of one movie or series. DetailScreen collects the view model's detail state and its
 * download flows: progress, byte stats, paused keys, the downloaded movie row and the downloaded
 * episodes. It turns each movie or episode download key into a DownloadUi, which DownloadControls
 * renders as a download, progress or delete control. Play buttons report season, episode and start
 * second through onPlay, while favourite, season, comment and download actions call the view model
 * directly.
 */
package com.drasaren.app.presentation.screens.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.drasaren.app.data.repository.DownloadStats
import com.drasaren.app.domain.model.Comment
import com.drasaren.app.domain.model.EpisodeItem
import com.drasaren.app.domain.model.MediaDetails
import com.drasaren.app.domain.model.MediaItem
import com.drasaren.app.domain.model.MediaType
import com.drasaren.app.presentation.components.FullScreenLoader
import com.drasaren.app.presentation.components.SectionHeader
import com.drasaren.app.presentation.screens.player.CastCard
import com.drasaren.app.presentation.theme.DrasarenColors

/** State of the detail screen, written by DetailViewModel. */
data class DetailUiState(
    val isLoading: Boolean = true,
    val error: String? = null,
    val details: MediaDetails? = null,
    val isFavorite: Boolean = false,
    val selectedSeason: Int = 1,
    val episodes: List<EpisodeItem> = emptyList(),
    val episodesLoading: Boolean = false,
    val comments: List<Comment> = emptyList(),
    val commentDraft: String = "",
    val postingComment: Boolean = false,
    val continueSeconds: Int = 0,
)

/** Download state of one movie or episode, as the controls show it. */
private class DownloadUi(
    val completed: Boolean,
    val progress: Float?,
    val paused: Boolean,
    val stats: DownloadStats?,
)

/**
 * Title detail: artwork, facts, play/resume, favourite, seasons and episodes, cast, similar titles,
 * comments and download controls. onPlay takes (season, episode, startSeconds).
 */
@Composable
fun DetailScreen(
    onBack: () -> Unit,
    onPlay: (Int, Int, Int) -> Unit,
    onRelatedSelected: (MediaItem) -> Unit,
    viewModel: DetailViewModel,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val progressMap by viewModel.downloadProgressMap.collectAsStateWithLifecycle()
    val statsMap by viewModel.downloadStatsMap.collectAsStateWithLifecycle()
    val pausedKeys by viewModel.pausedDownloadKeys.collectAsStateWithLifecycle()
    /**
     * Completion is judged from these stored rows with status "COMPLETED", not from the progress
     * map.
     */
    val movieEntity by viewModel.movieDownloadedEntity.collectAsStateWithLifecycle()
    val episodeEntities by viewModel.seriesDownloadedEpisodes.collectAsStateWithLifecycle()
    val details = state.details
    // Back from the player: history is read again, so "Reprendre" shows the position just saved.
    var shown by rememberSaveable { mutableStateOf(false) }
    /**
     * The first resume only marks the screen as shown; every later resume, such as returning from
     * the player, calls refresh. rememberSaveable keeps the flag when the activity is recreated,
     * so the first-resume skip is not repeated then.
     */
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { if (shown) viewModel.refresh() else shown = true }

    /**
     * Progress is shown only for an unfinished item whose job is running or whose key is paused. A
     * value still in progressMap with no running job and no pause is ignored, and the download
     * button shows instead. For example, 0.42 with an active job gives progress 0.42, while the
     * same entry with no job gives null.
     */
    fun downloadUi(key: String, completed: Boolean) = DownloadUi(
        completed = completed,
        progress = progressMap[key]?.takeIf { !completed && (viewModel.isDownloadJobActive(key) || key in pausedKeys) },
        paused = key in pausedKeys,
        stats = statsMap[key],
    )

    Box(Modifier.fillMaxSize().background(DrasarenColors.background)) {
        // The loader and the retry page appear only while details is null. Once details exist, a
        // later error is shown inside Header and the list stays in place.
        when {
            details == null && state.isLoading -> FullScreenLoader()
            details == null -> Column(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(state.error ?: "Fiche indisponible.", color = Color.White)
                // Retry uses refresh, the same call that later resumes make.
                Button(onClick = { viewModel.refresh() }) { Text("Réessayer") }
            }
            else -> LazyColumn(Modifier.fillMaxSize().testTag("detail_list")) {
                item { Header(details, state, viewModel::toggleFavorite) }
                if (details.mediaType == MediaType.MOVIE) item {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A movie plays as season 1, episode 1, starting from continueSeconds; the
                        // label reads "Reprendre" whenever that value is above zero.
                        Button(
                            onClick = { onPlay(1, 1, state.continueSeconds) },
                            colors = ButtonDefaults.buttonColors(containerColor = DrasarenColors.brandRed),
                        ) {
                            Icon(Icons.Filled.PlayArrow, contentDescription = null)
                            Text(if (state.continueSeconds > 0) "Reprendre" else "Lecture")
                        }
                        // The movie counts as downloaded only when its stored row has status
                        // "COMPLETED"; a missing row or any other status leaves the controls to
                        // the progress and paused state.
                        DownloadControls(
                            downloadUi(viewModel.movieDownloadKey(), movieEntity?.status == "COMPLETED"),
                            onDownload = viewModel::downloadMovie,
                            onTogglePause = viewModel::toggleMoviePause,
                            onCancel = viewModel::cancelMovieDownload,
                            onDelete = viewModel::deleteMovieDownload,
                        )
                    }
                }
                item {
                    Text(details.overview, color = Color.White, modifier = Modifier.padding(16.dp))
                }
                // The section title and the cast row are separate items under the same condition,
                // so an empty cast list shows neither.
                if (details.cast.isNotEmpty()) item { SectionHeader("Distribution") }
                if (details.cast.isNotEmpty()) item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(horizontal = 16.dp)) {
                        items(details.cast) { CastCard(it) }
                    }
                }
                // Seasons and episodes appear only for series; movies get the play and download
                // row above instead.
                if (details.mediaType == MediaType.TV) {
                    item { SectionHeader("Saisons") }
                    item {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(horizontal = 16.dp)) {
                            // The chip whose number equals selectedSeason is highlighted; a tap
                            // hands that season number to selectSeason.
                            items(details.seasons) { season ->
                                FilterChip(
                                    selected = season.seasonNumber == state.selectedSeason,
                                    onClick = { viewModel.selectSeason(season.seasonNumber) },
                                    label = { Text("Saison ${season.seasonNumber}") },
                                )
                            }
                        }
                    }
                    // While episodes load, a single spinner replaces all episode rows.
                    if (state.episodesLoading) item {
                        CircularProgressIndicator(Modifier.padding(16.dp), color = DrasarenColors.brandRed)
                    } else items(state.episodes, key = { "ep-${state.selectedSeason}-${it.episodeNumber}" }) { episode ->
                        val season = state.selectedSeason
                        val n = episode.episodeNumber
                        // For season 2, episode 3, the key comes from episodeDownloadKey(2, 3).
                        // The row shows progress only if that key matches the keys used in
                        // progressMap, statsMap and pausedKeys.
                        val key = viewModel.episodeDownloadKey(season, n)
                        // An episode is done only when a downloaded row has the same season, the
                        // same episode and status "COMPLETED"; rows from other seasons never
                        // match.
                        val done = episodeEntities.any {
                            it.seasonNumber == season && it.episodeNumber == n && it.status == "COMPLETED"
                        }
                        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Episodes always start at second 0; only the movie button resumes
                            // from a saved position.
                            IconButton(onClick = { onPlay(season, n, 0) }) {
                                Icon(Icons.Filled.PlayArrow, contentDescription = "Lire l'épisode $n", tint = Color.White)
                            }
                            Column(Modifier.weight(1f)) {
                                Text("$n. ${episode.name}", color = Color.White, fontWeight = FontWeight.Medium)
                                // The runtime line is left out when the episode has no runtime.
                                episode.runtime?.let { Text("$it min", color = DrasarenColors.textMuted, fontSize = 12.sp) }
                            }
                            DownloadControls(
                                downloadUi(key, done),
                                onDownload = { viewModel.downloadEpisode(episode) },
                                onTogglePause = { viewModel.toggleEpisodePause(season, n) },
                                onCancel = { viewModel.cancelEpisodeDownload(season, n) },
                                onDelete = { viewModel.deleteEpisodeDownload(season, n) },
                            )
                        }
                    }
                }
                if (details.similar.isNotEmpty()) item { SectionHeader("Titres similaires") }
                if (details.similar.isNotEmpty()) item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(horizontal = 16.dp)) {
                        // Keys combine type and id, such as "movie-12" and "tv-12", so a movie and
                        // a series sharing an id stay distinct.
                        items(details.similar, key = { "${it.mediaType.value}-${it.id}" }) { item ->
                            Column(Modifier.width(110.dp).clickable { onRelatedSelected(item) }) {
                                // The surface-coloured background shows behind the image while the
                                // poster loads or when posterUrl is null.
                                AsyncImage(
                                    model = item.posterUrl,
                                    contentDescription = null,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(8.dp)).background(DrasarenColors.surface),
                                )
                                Text(item.title, color = Color.White, fontSize = 12.sp, maxLines = 2)
                            }
                        }
                    }
                }
                item { SectionHeader("Commentaires") }
                item {
                    Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = state.commentDraft,
                            onValueChange = viewModel::onCommentDraftChange,
                            label = { Text("Ajouter un commentaire") },
                            modifier = Modifier.weight(1f),
                        )
                        // Publishing is disabled while postingComment is true, so one draft cannot
                        // be posted twice from here.
                        TextButton(onClick = viewModel::postComment, enabled = !state.postingComment) { Text("Publier") }
                    }
                }
                // Comment ids must be unique, because Compose lazy lists reject duplicate keys.
                items(state.comments, key = { "c-${it.id}" }) { comment ->
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                        Text(comment.author, color = DrasarenColors.textMuted, fontSize = 12.sp)
                        Text(comment.text, color = Color.White)
                    }
                }
            }
        }
        // This button is drawn after the content in the Box, so it stays on top of the loader, the
        // error page and the scrolling list.
        IconButton(onClick = onBack, modifier = Modifier.padding(8.dp).background(Color.Black.copy(alpha = 0.4f), CircleShape)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour", tint = Color.White)
        }
    }
}

/**
 * Lays out the backdrop with the favourite toggle over its top-right corner, then the poster
 * beside the title, facts and genres, then the state's error if there is one.
 */
@Composable
private fun Header(details: MediaDetails, state: DetailUiState, onToggleFavorite: () -> Unit) = Column {
    Box {
        AsyncImage(
            model = details.backdropUrl,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().height(200.dp).background(DrasarenColors.surface),
        )
        // Icon, description and tint all follow state.isFavorite, so the heart changes only when
        // the view model updates that field.
        IconButton(onClick = onToggleFavorite, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) {
            Icon(
                if (state.isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = if (state.isFavorite) "Retirer des favoris" else "Ajouter aux favoris",
                tint = if (state.isFavorite) DrasarenColors.brandRed else Color.White,
            )
        }
    }
    Row(Modifier.padding(16.dp)) {
        AsyncImage(
            model = details.posterUrl,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.width(96.dp).height(144.dp).clip(RoundedCornerShape(8.dp)).background(DrasarenColors.surface),
        )
        Column(Modifier.padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(details.title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // A null year or runtime drops out, while the rating is always present. Year "2021",
            // rating 7.56 and runtime 118 give "2021 · ★ 7.6 · 118 min" in an English locale,
            // because the decimal separator follows the default locale.
            val facts = listOfNotNull(
                details.year,
                "★ %.1f".format(details.rating),
                details.runtimeMinutes?.let { "$it min" },
            )
            Text(facts.joinToString(" · "), color = DrasarenColors.textMuted, fontSize = 13.sp)
            // This line is skipped entirely when genres is empty, so no blank text is added.
            if (details.genres.isNotEmpty()) {
                Text(details.genres.joinToString(", "), color = DrasarenColors.textMuted, fontSize = 13.sp)
            }
        }
    }
    state.error?.let { Text(it, color = DrasarenColors.warningText, modifier = Modifier.padding(horizontal = 16.dp)) }
}

/** Télécharger, or progress with Pause/Reprendre and Annuler, or Supprimer once downloaded. */
@Composable
private fun DownloadControls(
    ui: DownloadUi,
    onDownload: () -> Unit,
    onTogglePause: () -> Unit,
    onCancel: () -> Unit,
    onDelete: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Completed takes priority over progress. A paused item with no progress value still shows
        // the progress row, at 0 %.
        when {
            ui.completed -> TextButton(onClick = onDelete) { Text("Supprimer", color = DrasarenColors.textMuted) }
            ui.progress != null || ui.paused -> {
                // Truncated, not rounded: a progress of 0.426 gives 42.6, and toInt() makes it 42.
                val percent = ((ui.progress ?: 0f) * 100).toInt()
                // Sizes are in megabytes of 10^6 bytes, rounded, so 12,000,000 of 100,000,000
                // bytes reads "42 % (12 / 100 Mo)"; with no stats the suffix is empty.
                val mb = ui.stats?.let { " (%.0f / %.0f Mo)".format(it.downloadedBytes / 1e6, it.totalBytes / 1e6) }.orEmpty()
                Text("$percent %$mb", color = Color.White, fontSize = 12.sp)
                // The same button pauses or resumes; which label it shows depends only on
                // ui.paused.
                TextButton(onClick = onTogglePause) { Text(if (ui.paused) "Reprendre" else "Pause") }
                TextButton(onClick = onCancel) { Text("Annuler") }
            }
            else -> TextButton(onClick = onDownload) { Text("Télécharger", color = Color.White) }
        }
    }
}
