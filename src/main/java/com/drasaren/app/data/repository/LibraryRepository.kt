/*
 * Calls the backend for the active profile's favorites, watch history and comments, reading the
 * profile id from SessionStore on each call. favoriteKeys is a local set kept in step in three
 * ways: it is reloaded when the active profile changes, replaced by favorites(), and patched by
 * toggleFavorite after a successful call. Calls without a profile return an empty result or do
 * nothing. Otherwise, each method either throws, swallows the failure or keeps the old state, as
 * its note says.
 */
package com.drasaren.app.data.repository

import com.drasaren.app.data.local.SessionStore
import com.drasaren.app.data.remote.drasaren.CommentBody
import com.drasaren.app.data.remote.drasaren.DrasarenApi
import com.drasaren.app.data.remote.drasaren.FavoriteBody
import com.drasaren.app.data.remote.drasaren.FavoriteDto
import com.drasaren.app.data.remote.drasaren.HistoryBody
import com.drasaren.app.domain.model.Comment
import com.drasaren.app.domain.model.MediaItem
import com.drasaren.app.domain.model.MediaType
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Une reprise de lecture du profil actif. */
data class HistoryEntry(
    val mediaId: String,
    val mediaType: MediaType,
    val progressSeconds: Int,
    val durationSeconds: Int,
    val season: Int?,
    val episode: Int?,
)

/** Favoris, historique et commentaires, tous rattachés au profil actif. */
@Singleton
class LibraryRepository @Inject constructor(
    private val api: DrasarenApi,
    private val sessionStore: SessionStore,
) {
    /**
     * Lives as long as the singleton and runs only the profile watcher started in init.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _favoriteKeys = MutableStateFlow<Set<String>>(emptySet())

    /** Keys "<type value>-<id>" of the active profile's favorites; empty without a profile. */
    val favoriteKeys: StateFlow<Set<String>> = _favoriteKeys.asStateFlow()

    init {
        scope.launch {
            // collectLatest cancels a favorites load still in progress when the profile changes
            // again, so a slow response for the old profile cannot overwrite the new set. The set
            // is cleared first, so it is empty while loading and stays empty if the request fails.
            sessionStore.activeProfile.map { it?.id }.distinctUntilChanged().collectLatest { id ->
                _favoriteKeys.value = emptySet()
                if (id != null) runCatching { api.favorites(id) }.onSuccess { list ->
                    _favoriteKeys.value = list.mapNotNull { it.key() }.toSet()
                }
            }
        }
    }

    /** Throws on failure; also refreshes [favoriteKeys]. */
    suspend fun favorites(): List<MediaItem> {
        val profileId = sessionStore.currentProfile()?.id ?: return emptyList()
        val list = api.favorites(profileId)
        // The keys are built from the same list that is returned, and an entry with a non-numeric
        // id is left out of both.
        _favoriteKeys.value = list.mapNotNull { it.key() }.toSet()
        return list.mapNotNull { it.toMediaItem() }
    }

    /** Returns the new state; on failure (or without a profile) the state is unchanged. */
    suspend fun toggleFavorite(item: MediaItem): Boolean {
        val key = key(item.mediaType, item.id)
        // The current state comes from the local set, so an item missing from it is sent as an
        // add.
        val wasFavorite = key in _favoriteKeys.value
        val profileId = sessionStore.currentProfile()?.id ?: return wasFavorite
        val body = FavoriteBody(
            profileId, item.id.toString(), item.mediaType.value, item.title, imagePath(item.posterUrl),
            imagePath(item.backdropUrl), item.overview, item.year, item.rating,
        )
        return runCatching {
            (if (wasFavorite) api.removeFavorite(body) else api.addFavorite(body)).orThrow()
            _favoriteKeys.update { if (wasFavorite) it - key else it + key }
            !wasFavorite
        }.getOrDefault(wasFavorite)
    }

    /** Newest first; throws on failure. */
    suspend fun history(): List<HistoryEntry> {
        val profileId = sessionStore.currentProfile()?.id ?: return emptyList()
        // Entries without a media id are skipped, and missing positions or durations become 0.
        return api.history(profileId).mapNotNull { h ->
            HistoryEntry(
                mediaId = h.mediaId ?: return@mapNotNull null,
                mediaType = MediaType.from(h.mediaType),
                progressSeconds = h.positionSeconds ?: 0,
                durationSeconds = h.durationSeconds ?: 0,
                season = h.season,
                episode = h.episode,
            )
        }
    }

    /** Newest first; throws on failure. */
    suspend fun comments(mediaId: Int): List<Comment> = api.comments(mediaId.toString()).map {
        // A missing id, author or text becomes an empty string; createdAt is passed on as it is.
        Comment(it.id.orEmpty(), it.author.orEmpty(), it.text.orEmpty(), it.createdAt)
    }

    /** A failed post is dropped: callers reload the comment list afterwards. */
    suspend fun postComment(mediaId: Int, type: MediaType, text: String) {
        val profileId = sessionStore.currentProfile()?.id
        // Unlike the other writes, a comment is still sent without a profile, with a null profile
        // id.
        runCatching { api.postComment(CommentBody(mediaId.toString(), type.value, text, profileId)).orThrow() }
    }

    /** Throws on failure; nothing is saved without a profile. */
    suspend fun saveProgress(
        mediaId: Int,
        type: MediaType,
        title: String,
        posterPath: String?,
        positionSeconds: Int,
        durationSeconds: Int,
        season: Int?,
        episode: Int?,
    ) {
        val profileId = sessionStore.currentProfile()?.id ?: return
        api.saveHistory(
            HistoryBody(
                profileId, mediaId.toString(), type.value, title, posterPath,
                positionSeconds, durationSeconds, season, episode,
            ),
        ).orThrow()
    }

    /**
     * The same builder serves local items and server favorites, so keys from both sides compare
     * equal.
     */
    private fun key(type: MediaType, id: Int) = "${type.value}-$id"

    private fun FavoriteDto.key(): String? = mediaId?.toIntOrNull()?.let { key(MediaType.from(mediaType), it) }

    /**
     * A favorite whose id is missing or not a number is dropped. Image paths are turned back into
     * full URLs, the reverse of imagePath in toggleFavorite.
     */
    private fun FavoriteDto.toMediaItem(): MediaItem? = MediaItem(
        id = mediaId?.toIntOrNull() ?: return null,
        title = title.orEmpty(),
        mediaType = MediaType.from(mediaType),
        posterUrl = imageUrl(posterPath),
        backdropUrl = imageUrl(backdropPath),
        overview = overview.orEmpty(),
        year = year,
        rating = rating ?: 0.0,
    )
}
