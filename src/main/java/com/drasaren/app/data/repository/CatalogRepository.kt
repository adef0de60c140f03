/*
 * Turns catalogue API responses into the app's domain models and fills the gaps in the nullable
 * DTOs with defaults: empty strings, 0.0 ratings, generated names such as "Saison 2", and full
 * image URLs built by imageUrl. Details, episodes, home rows and search wrap their work in
 * runCatching and return a Result. getSeasonDetails swallows failures and returns null instead.
 * Items without an id, and seasons or episodes without a number, are dropped rather than shown
 * with placeholder numbers.
 */
package com.drasaren.app.data.repository

import com.drasaren.app.data.remote.catalog.CatalogApi
import com.drasaren.app.data.remote.catalog.CatalogDetailsDto
import com.drasaren.app.data.remote.catalog.CatalogItemDto
import com.drasaren.app.data.remote.catalog.EpisodeDto
import com.drasaren.app.domain.model.CastMember
import com.drasaren.app.domain.model.EpisodeItem
import com.drasaren.app.domain.model.MediaDetails
import com.drasaren.app.domain.model.MediaItem
import com.drasaren.app.domain.model.MediaType
import com.drasaren.app.domain.model.SeasonSummary
import javax.inject.Inject
import javax.inject.Singleton

/** Une saison et ses épisodes. */
data class SeasonDetails(val seasonNumber: Int, val name: String, val episodes: List<EpisodeItem>)

/** Une rangée titrée de l'accueil. */
data class HomeRow(val title: String, val items: List<MediaItem>)

/** Catalogue : accueil, recherche, fiches et saisons ; images sur l'hôte d'images. */
@Singleton
class CatalogRepository @Inject constructor(
    private val api: CatalogApi,
) {
    /**
     * Every type other than TV is fetched as a movie.
     */
    suspend fun details(id: Int, type: MediaType): Result<MediaDetails> =
        if (type == MediaType.TV) tv(id) else movie(id)

    suspend fun movie(id: Int): Result<MediaDetails> = runCatching { api.movie(id).toDetails(id, MediaType.MOVIE) }

    suspend fun tv(id: Int): Result<MediaDetails> = runCatching { api.tv(id).toDetails(id, MediaType.TV) }

    suspend fun episodes(id: Int, season: Int): Result<List<EpisodeItem>> = runCatching {
        api.season(id, season).episodes.orEmpty().mapNotNull { it.toEpisode() }
    }

    /** Null for a movie or when the season cannot be loaded. */
    suspend fun getSeasonDetails(id: Int, season: Int, type: MediaType): SeasonDetails? {
        if (type != MediaType.TV) return null
        return runCatching {
            val dto = api.season(id, season)
            // Falls back to the requested season number, and to a generated name such as "Saison
            // 3" for season 3, when the response leaves them out.
            SeasonDetails(
                seasonNumber = dto.seasonNumber ?: season,
                name = dto.name ?: "Saison $season",
                episodes = dto.episodes.orEmpty().mapNotNull { it.toEpisode() },
            )
        }.getOrNull()
    }

    /** Empty rows are dropped. */
    suspend fun homeRows(): Result<List<HomeRow>> = runCatching {
        // Items are filtered before the empty check, so a row whose items all lack an id is
        // dropped as well.
        api.home().rows.orEmpty()
            .map { row -> HomeRow(row.title.orEmpty(), row.items.orEmpty().toMediaItems()) }
            .filter { it.items.isNotEmpty() }
    }

    /** A blank query finds nothing without a request. */
    suspend fun search(query: String): Result<List<MediaItem>> = runCatching {
        // Only the trimmed query is sent to the API.
        if (query.isBlank()) emptyList() else api.search(query.trim()).results.orEmpty().toMediaItems()
    }

    /**
     * An item without an id gets id 0. toMediaItems removes such items before calling this, so 0
     * can only come from a direct caller.
     */
    fun toMediaItem(dto: CatalogItemDto): MediaItem = MediaItem(
        id = dto.id ?: 0,
        title = dto.title.orEmpty(),
        mediaType = MediaType.from(dto.mediaType),
        posterUrl = imageUrl(dto.posterPath),
        backdropUrl = imageUrl(dto.backdropPath),
        overview = dto.overview.orEmpty(),
        year = dto.year,
        rating = dto.rating ?: 0.0,
    )

    private fun List<CatalogItemDto>.toMediaItems() = filter { it.id != null }.map(::toMediaItem)

    /**
     * requestedId is used when the response has no id of its own. seasonCount counts only the
     * seasons that carry a number, so it can be lower than the raw list. Cast members without a
     * name are dropped.
     */
    private fun CatalogDetailsDto.toDetails(requestedId: Int, type: MediaType): MediaDetails {
        val seasonList = seasons.orEmpty().mapNotNull { s ->
            val number = s.seasonNumber ?: return@mapNotNull null
            SeasonSummary(number, s.name ?: "Saison $number", imageUrl(s.posterPath), s.airDate, s.episodeCount ?: 0)
        }
        return MediaDetails(
            id = id ?: requestedId,
            title = title.orEmpty(),
            mediaType = type,
            overview = overview.orEmpty(),
            posterUrl = imageUrl(posterPath),
            backdropUrl = imageUrl(backdropPath),
            year = year,
            rating = rating ?: 0.0,
            runtimeMinutes = runtime,
            genres = genres.orEmpty(),
            cast = cast.orEmpty().mapNotNull { c ->
                CastMember(c.name ?: return@mapNotNull null, c.character, imageUrl(c.profilePath))
            },
            seasons = seasonList,
            seasonCount = seasonList.size,
            similar = similar.orEmpty().toMediaItems(),
            trailerKey = trailerKey,
        )
    }

    /**
     * An episode without a number returns null, and the mapNotNull callers skip it.
     */
    private fun EpisodeDto.toEpisode(): EpisodeItem? {
        val number = episodeNumber ?: return null
        return EpisodeItem(number, name ?: "Épisode $number", overview.orEmpty(), imageUrl(stillPath), runtime)
    }
}
