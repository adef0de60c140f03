/*
 * Plays one title in a Compose screen around a single ExoPlayer that is remembered for the
 * composition. When the view model's state.source changes, a media item is built and prepared.
 * Player callbacks then write buffering, playing, duration, error and cue text into local mutable
 * states, and the UI reads those states. While playing, a coroutine polls the position every 500
 * ms for the seek bar and the clock. saveProgressNow is shared by the back action, the player
 * listener and the screen disposable. In portrait the video sits in a 16:9 box with episode rows
 * and tabs below it; in landscape it fills the screen and the rows are drawn over the video.
 */
package com.drasaren.app.presentation.screens.player

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderPositions
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.zIndex
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.MediaItem as PlayerMediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer
import coil3.compose.AsyncImage
import com.drasaren.app.data.repository.PlaybackRepository
import com.drasaren.app.domain.model.CastMember
import com.drasaren.app.domain.model.EpisodeItem
import com.drasaren.app.domain.model.MediaItem
import com.drasaren.app.domain.model.MediaType
import com.drasaren.app.presentation.theme.DrasarenColors
import kotlinx.coroutines.delay

/**
 * Declaration order is the order the tabs appear; PlayerTabs drops SEASON unless the title is a TV
 * show.
 */
enum class PlayerTab { SEASON, DETAILS, SIMILAR, COMMENTS }

/** An episode next to (before or after) the one playing, with its season. */
data class NextEpisodeInfo(val season: Int, val episode: EpisodeItem)

/** Shown when no stream exists for the title in the given language ("vf" or "vostfr"). */
fun unavailableMessage(language: String): String {
    /**
     * Any language other than LANG_VOSTFR, including an unknown code, is labelled VF.
     */
    val label = if (language == PlaybackRepository.LANG_VOSTFR) "VOSTFR" else "VF"
    return "Ce titre n'est pas disponible en $label pour le moment."
}

@Composable
fun CastCard(member: CastMember) {
    // The fixed 88 dp width, with maxLines = 1 on both texts, keeps cast cards the same size in a
    // row.
    Column(Modifier.width(88.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        AsyncImage(
            model = member.profileUrl,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(64.dp).clip(CircleShape).background(DrasarenColors.surface),
        )
        Text(member.name, color = Color.White, fontSize = 12.sp, maxLines = 1)
        // The character line is drawn only when the member has one, so the card can be shorter.
        member.character?.let { Text(it, color = DrasarenColors.textMuted, fontSize = 11.sp, maxLines = 1) }
    }
}

/**
 * Plays state.source with ExoPlayer (HLS or a file), with language switch, seek bar, subtitles,
 * previous/next episode and tabs (episodes, details, similar, comments).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerScreen(
    onBack: () -> Unit,
    onRelatedSelected: (MediaItem) -> Unit,
    viewModel: PlayerViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val activity = LocalActivity.current
    val view = LocalView.current
    // Local UI state that player callbacks and effects write and composition reads; none of it
    // lives in the view model.
    val playbackError = remember { mutableStateOf<String?>(null) }
    val isBuffering = remember { mutableStateOf(false) }
    val isPlaying = remember { mutableStateOf(false) }
    val duration = remember { mutableLongStateOf(0L) }
    val position = remember { mutableLongStateOf(0L) }
    val dragValue = remember { mutableStateOf<Float?>(null) }
    // Text of the cues on screen joined by newlines; when it is blank, the caption box is hidden.
    val cues = remember { mutableStateOf("") }
    // Null means subtitles are off: the track-selection effect then disables the text track type.
    val subtitleLang = remember { mutableStateOf<String?>(null) }
    // The remembered saveProgressNow lambda is built once per player, so it reads the source
    // through this updated state rather than capturing the source from the first composition.
    val currentSource by rememberUpdatedState(state.source)
    val exoPlayer = remember { ExoPlayer.Builder(context).build() }
    val saveProgressNow: () -> Unit = remember(exoPlayer) {
        {
            // Whole seconds, truncated: 59 999 ms gives 59. Nothing is saved without a source or
            // before the first full second. A negative (unknown) duration is coerced to 0 before
            // it is divided.
            val seconds = (exoPlayer.currentPosition / 1000).toInt()
            if (currentSource != null && seconds > 0) {
                viewModel.saveProgress(seconds, (exoPlayer.duration.coerceAtLeast(0L) / 1000).toInt())
            }
        }
    }
    // The listener gets the states it updates and saveProgressNow, so progress can be saved from
    // player events too.
    val listener = remember(exoPlayer) {
        PlaybackStateListener(viewModel, playbackError, exoPlayer, saveProgressNow, isBuffering, duration, isPlaying)
    }

    // Keyed on the player, so both listeners are added once; PlayerScreenDisposable builds the
    // effect's disposal and receives the activity and view for it.
    DisposableEffect(exoPlayer) {
        exoPlayer.addListener(listener)
        val cueListener = object : Player.Listener {
            override fun onCues(cueGroup: CueGroup) {
                // A cue without text contributes an empty string, so a group of text-less cues
                // yields a blank value and hides the caption.
                cues.value = cueGroup.cues.joinToString("\n") { it.text ?: "" }
            }

            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                // Only a positive duration is stored, so an unknown duration never replaces a
                // known one; the slider range follows this value.
                if (exoPlayer.duration > 0) duration.longValue = exoPlayer.duration
            }
        }
        exoPlayer.addListener(cueListener)
        PlayerScreenDisposable(exoPlayer, listener, saveProgressNow, activity, view)
    }
    // A new source is prepared at the view model's start offset; no source stops the player.
    DisposableEffect(state.source) {
        val source = state.source
        // Cleared before loading, so the previous title's error and duration are not shown against
        // the new source.
        playbackError.value = null
        duration.longValue = 0L
        if (source == null) {
            exoPlayer.stop()
        } else {
            // A URL containing ".m3u8" is marked as HLS; any other URL gets a null MIME type and
            // ExoPlayer infers the format. Each subtitle is attached as a WebVTT side track with
            // its language and label.
            val item = PlayerMediaItem.Builder()
                .setUri(source.streamUrl)
                .setMimeType(if (source.streamUrl.contains(".m3u8")) MimeTypes.APPLICATION_M3U8 else null)
                .setSubtitleConfigurations(source.subtitles.map {
                    PlayerMediaItem.SubtitleConfiguration.Builder(Uri.parse(it.url))
                        .setMimeType(MimeTypes.TEXT_VTT).setLanguage(it.lang).setLabel(it.label).build()
                })
                .build()
            // The start offset is converted from seconds to milliseconds, for example 90 → 90 000.
            // It also seeds the displayed position, so the slider starts there before the first
            // poll.
            position.longValue = viewModel.consumeStartSeconds() * 1000L
            exoPlayer.setMediaItem(item, position.longValue)
            exoPlayer.prepare()
            exoPlayer.playWhenReady = true
        }
        // Nothing is torn down on a source change; the next run of the effect replaces the media
        // item or stops the player.
        NoopDisposable()
    }
    DisposableEffect(subtitleLang.value) {
        // buildUpon keeps all other track parameters and changes only the preferred text language
        // and whether text tracks are disabled.
        exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
            .setPreferredTextLanguage(subtitleLang.value)
            .setTrackTypeDisabled(androidx.media3.common.C.TRACK_TYPE_TEXT, subtitleLang.value == null)
            .build()
        NoopDisposable()
    }
    // Landscape, without system bars, while playing; the screen disposable restores portrait.
    DisposableEffect(isPlaying.value) {
        if (isPlaying.value) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            activity?.window?.let {
                WindowCompat.getInsetsController(it, view).hide(WindowInsetsCompat.Type.systemBars())
            }
        }
        NoopDisposable()
    }
    // Relaunched whenever isPlaying flips. While playing it polls every 500 ms. On pause the loop
    // is skipped, and the single read after it records the position where playback stopped.
    LaunchedEffect(isPlaying.value) {
        while (isPlaying.value) {
            position.longValue = exoPlayer.currentPosition
            delay(500)
        }
        position.longValue = exoPlayer.currentPosition
    }

    // Saved before leaving, so the title's detail can offer to resume at once.
    val leave = { saveProgressNow(); onBack() }
    // System back goes through the same leave action as the on-screen arrow, so progress is saved
    // on both paths.
    BackHandler(onBack = leave)
    // Layout follows the actual configuration, not isPlaying, so it adapts whether or not the
    // orientation request is honoured.
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Box(
            (if (landscape) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                .background(Color.Black),
        ) {
            // The factory runs once per view, creating the SurfaceView and handing it to the
            // player as its video output.
            AndroidView(
                factory = { SurfaceView(it).also(exoPlayer::setVideoSurfaceView) },
                modifier = Modifier.fillMaxSize(),
            )
            if (cues.value.isNotBlank()) {
                Text(
                    cues.value,
                    color = Color.White,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 48.dp)
                        .background(Color.Black.copy(alpha = 0.6f)).padding(4.dp),
                )
            }
            Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = leave) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour", tint = Color.White)
                }
                Text(
                    state.details?.title.orEmpty() + if (state.details?.mediaType == MediaType.TV) " · S${state.season} E${state.episode}" else "",
                    color = Color.White,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                // Tapping the active language does nothing; tapping the other one asks the view
                // model to resolve a stream in that language.
                listOf(PlaybackRepository.LANG_VF to "VF", PlaybackRepository.LANG_VOSTFR to "VOSTFR").forEach { (lang, label) ->
                    TextButton(onClick = { if (state.language != lang) viewModel.resolve(lang) }) {
                        Text(label, color = if (state.language == lang) DrasarenColors.brandRed else Color.White)
                    }
                }
            }
            // The view model's message takes precedence over a player error; Retry resolves the
            // current language again.
            val error = state.message ?: playbackError.value
            when {
                error != null -> Column(Modifier.align(Alignment.Center).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(error, color = Color.White)
                    TextButton(onClick = { viewModel.resolve(state.language) }) { Text("Réessayer") }
                }
                // The spinner replaces the play button while the source is resolving or the player
                // is buffering. The toggle reads exoPlayer.isPlaying directly, not the mirrored
                // state.
                state.loading || isBuffering.value -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = DrasarenColors.brandRed)
                else -> IconButton(
                    onClick = { if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play() },
                    modifier = Modifier.align(Alignment.Center),
                ) {
                    Icon(
                        if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (isPlaying.value) "Pause" else "Lecture",
                        tint = Color.White,
                        modifier = Modifier.size(48.dp),
                    )
                }
            }
            val next = state.nextEpisode
            // The prompt needs both the view model's flag and a known next episode; zIndex keeps
            // it above the controls.
            if (state.showNextEpisodePrompt && next != null) {
                Column(
                    Modifier.align(Alignment.TopEnd).zIndex(1f).padding(top = 48.dp, end = 8.dp)
                        .background(DrasarenColors.surface).padding(8.dp),
                ) {
                    Text("À suivre : S${next.season} E${next.episode.episodeNumber} ${next.episode.name}", color = Color.White)
                    Row {
                        TextButton(onClick = PlayNextEpisodeAction(viewModel)) { Text("Lancer") }
                        TextButton(onClick = viewModel::dismissNextEpisodePrompt) { Text("Plus tard") }
                    }
                }
            }
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 8.dp)) {
                if (landscape) EpisodeAndSubtitleRows(state, viewModel, subtitleLang)
                val thumb = remember { SliderThumbSpacer(12.dp) }
                // While the thumb is dragged, dragValue overrides the polled position, so the 500
                // ms updates do not move the thumb under the finger.
                val sliderValue = (dragValue.value ?: position.longValue.toFloat())
                // The range is 0 to the duration in milliseconds, with a floor of 1, so the range
                // is 0..1 rather than empty before the duration is known.
                Slider(
                    value = sliderValue,
                    onValueChange = SeekDragListener(onSeekStart = {}, dragValue = dragValue),
                    onValueChangeFinished = SeekCommitAction(
                        sliderValue = sliderValue,
                        onSeekTo = { exoPlayer.seekTo(it); position.longValue = it },
                        onSeekEnd = {},
                        dragValue = dragValue,
                    ),
                    valueRange = 0f..duration.longValue.coerceAtLeast(1L).toFloat(),
                    thumb = { thumb(SliderPositions()) },
                    modifier = Modifier.testTag("seek_bar"),
                )
                Text(
                    "${formatTime(position.longValue)} / ${formatTime(duration.longValue)}",
                    color = Color.White,
                    fontSize = 12.sp,
                )
            }
        }
        // The episode and subtitle rows and the tabs appear below the video only in portrait; in
        // landscape the rows are drawn over the video and the tabs are not shown.
        if (!landscape) {
            EpisodeAndSubtitleRows(state, viewModel, subtitleLang)
            PlayerTabs(state, viewModel, onRelatedSelected)
        }
    }
}

/** Previous/next episode and the subtitle choice: under the video, or over it in landscape. */
@Composable
private fun EpisodeAndSubtitleRows(state: PlayerUiState, viewModel: PlayerViewModel, subtitleLang: MutableState<String?>) {
    // Episode navigation appears only for TV titles; each button is disabled when the view model
    // has no neighbouring episode.
    if (state.details?.mediaType == MediaType.TV) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = PlayPreviousEpisodeAction(viewModel), enabled = state.previousEpisode != null) {
                Text("Épisode précédent")
            }
            TextButton(onClick = PlayNextEpisodeAction(viewModel), enabled = state.nextEpisode != null) {
                Text("Épisode suivant")
            }
        }
    }
    // The subtitle row appears only when the source carries subtitles. Its first chip selects
    // null, which turns text tracks off.
    if (state.source?.subtitles?.isNotEmpty() == true) {
        LazyRow(Modifier.padding(horizontal = 8.dp)) {
            item { SubtitleChip("Sans sous-titres", subtitleLang.value == null) { subtitleLang.value = null } }
            items(state.source.subtitles) { track ->
                SubtitleChip(track.label, subtitleLang.value == track.lang) { subtitleLang.value = track.lang }
            }
        }
    }
}

@Composable
private fun SubtitleChip(label: String, selected: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(label, color = if (selected) DrasarenColors.brandRed else DrasarenColors.textMuted) }
}

@Composable
private fun PlayerTabs(state: PlayerUiState, viewModel: PlayerViewModel, onRelatedSelected: (MediaItem) -> Unit) {
    val details = state.details
    // SEASON is kept only for TV titles; while details are still null, the tab is hidden.
    val tabs = PlayerTab.entries.filter { it != PlayerTab.SEASON || details?.mediaType == MediaType.TV }
    Row(Modifier.fillMaxWidth()) {
        tabs.forEach { tab ->
            Tab(
                selected = state.selectedTab == tab,
                onClick = { viewModel.selectTab(tab) },
                text = {
                    Text(
                        when (tab) {
                            PlayerTab.SEASON -> "Épisodes"
                            PlayerTab.DETAILS -> "Détails"
                            PlayerTab.SIMILAR -> "Similaires"
                            PlayerTab.COMMENTS -> "Commentaires"
                        },
                        fontSize = 12.sp,
                        maxLines = 1,
                        color = if (state.selectedTab == tab) Color.White else DrasarenColors.textMuted,
                    )
                },
                modifier = Modifier.weight(1f),
            )
        }
    }
    LazyColumn(Modifier.fillMaxSize().background(DrasarenColors.background).testTag("player_tabs")) {
        when (state.selectedTab) {
            PlayerTab.SEASON -> {
                // Seasons come from the details; the list is empty while details are null, so the
                // season row shows no items.
                val seasons = details?.seasons.orEmpty()
                item {
                    val seasonItem = SeasonTabItem(seasons, state, viewModel::selectSeason)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.padding(12.dp)) {
                        items(seasons.size) { index -> seasonItem(this, index) }
                    }
                }
                // An episode is highlighted only when the browsed season is the playing season and
                // its number matches. Tapping an episode plays it in the browsed season, which can
                // differ from the playing one.
                if (state.episodesLoading) item { CircularProgressIndicator(Modifier.padding(16.dp)) }
                else items(state.episodes) { episode ->
                    val current = state.selectedSeason == state.season && episode.episodeNumber == state.episode
                    Text(
                        "${episode.episodeNumber}. ${episode.name}",
                        color = if (current) DrasarenColors.brandRed else Color.White,
                        fontWeight = if (current) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier.fillMaxWidth()
                            .clickable { viewModel.playEpisode(state.selectedSeason, episode.episodeNumber) }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                    )
                }
            }
            // Nothing is listed in this tab until details are loaded.
            PlayerTab.DETAILS -> if (details != null) {
                item {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(details.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        // A null year is dropped. The rating uses one decimal in the default
                        // locale, for example 8.46 → "★ 8.5" (the separator depends on the
                        // locale).
                        Text(listOfNotNull(details.year, "★ %.1f".format(details.rating)).joinToString(" · "), color = DrasarenColors.textMuted)
                        Text(details.overview, color = Color.White)
                    }
                }
                item {
                    val castItem = DetailsTabCastItem(details.cast)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(horizontal = 16.dp)) {
                        items(details.cast.size) { index -> castItem(this, index) }
                    }
                }
            }
            // The similar titles are added to the row by similarTabItems; each is given
            // onRelatedSelected.
            PlayerTab.SIMILAR -> item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(12.dp)) {
                    similarTabItems(details?.similar.orEmpty(), onRelatedSelected)
                }
            }
            PlayerTab.COMMENTS -> {
                item {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = state.commentDraft,
                            onValueChange = viewModel::onCommentDraftChange,
                            label = { Text("Ajouter un commentaire") },
                            modifier = Modifier.weight(1f),
                        )
                        // Publish is disabled while a comment is being posted.
                        TextButton(onClick = viewModel::postComment, enabled = !state.postingComment) { Text("Publier") }
                    }
                }
                items(state.comments) { comment ->
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                        Text(comment.author, color = DrasarenColors.textMuted, fontSize = 12.sp)
                        Text(comment.text, color = Color.White)
                    }
                }
            }
        }
    }
}

/**
 * Milliseconds are truncated to whole seconds. At one hour or more, hours are shown: 3 725 000 ms
 * → "1:02:05". Below that, minutes are not capped: 65 000 ms → "1:05".
 */
private fun formatTime(ms: Long): String {
    val total = ms / 1000
    return if (total >= 3600) "%d:%02d:%02d".format(total / 3600, total / 60 % 60, total % 60)
    else "%d:%02d".format(total / 60, total % 60)
}
