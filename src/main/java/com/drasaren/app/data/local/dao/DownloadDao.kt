/*
 * Gives Room access to the three download tables. Titles are keyed by catalogue id plus media
 * type, episodes by itemId, and cast rows hang off a title through mediaId and mediaType. Reads
 * come either as one-shot suspend calls or as Flows that emit again when their table changes. Each
 * delete touches a single table, so callers remove episodes, cast and title rows separately.
 */
package com.drasaren.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert
import com.drasaren.app.data.local.entity.DownloadedCastEntity
import com.drasaren.app.data.local.entity.DownloadedEpisodeEntity
import com.drasaren.app.data.local.entity.DownloadedMediaEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadDao {
    /**
     * Inserts the title, or replaces the row with the same id and type.
     */
    @Upsert
    suspend fun upsertMedia(media: DownloadedMediaEntity)

    @Query("SELECT * FROM downloaded_media WHERE tmdbId = :id AND mediaType = :type")
    suspend fun getMedia(id: Int, type: String): DownloadedMediaEntity?

    @Query("SELECT * FROM downloaded_media WHERE tmdbId = :id AND mediaType = :type")
    fun getMediaFlow(id: Int, type: String): Flow<DownloadedMediaEntity?>

    /**
     * Most recently updated titles come first.
     */
    @Query("SELECT * FROM downloaded_media ORDER BY updatedAt DESC")
    fun getAllMediaFlow(): Flow<List<DownloadedMediaEntity>>

    @Query("DELETE FROM downloaded_media WHERE tmdbId = :id AND mediaType = :type")
    suspend fun deleteMedia(id: Int, type: String)

    /**
     * A plain insert with generated ids, so calling it twice duplicates the cast; clear the old
     * rows with deleteCastForMedia first.
     */
    @Insert
    suspend fun insertCast(cast: List<DownloadedCastEntity>)

    @Query("SELECT * FROM downloaded_cast WHERE mediaId = :id AND mediaType = :type ORDER BY castOrder")
    suspend fun getCast(id: Int, type: String): List<DownloadedCastEntity>

    @Query("DELETE FROM downloaded_cast WHERE mediaId = :id AND mediaType = :type")
    suspend fun deleteCastForMedia(id: Int, type: String)

    @Upsert
    suspend fun upsertEpisode(episode: DownloadedEpisodeEntity)

    /**
     * Skips episodes whose itemId already exists, so queuing a season again keeps the status and
     * progress of rows already there.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertEpisodesIfAbsent(episodes: List<DownloadedEpisodeEntity>)

    /**
     * Episode rows carry no media type, so every episode lookup goes by mediaId alone.
     */
    @Query("SELECT * FROM downloaded_episodes WHERE mediaId = :id AND seasonNumber = :season AND episodeNumber = :episode")
    suspend fun getEpisode(id: Int, season: Int, episode: Int): DownloadedEpisodeEntity?

    @Query("SELECT * FROM downloaded_episodes WHERE itemId = :itemId")
    suspend fun getEpisodeByItemId(itemId: String): DownloadedEpisodeEntity?

    @Query("SELECT * FROM downloaded_episodes WHERE mediaId = :id ORDER BY seasonNumber, episodeNumber")
    suspend fun getEpisodesForSeries(id: Int): List<DownloadedEpisodeEntity>

    /**
     * Ordered by season, then by episode, so s1e2 comes before s2e1.
     */
    @Query("SELECT * FROM downloaded_episodes WHERE mediaId = :id ORDER BY seasonNumber, episodeNumber")
    fun getEpisodesForSeriesFlow(id: Int): Flow<List<DownloadedEpisodeEntity>>

    @Query("SELECT * FROM downloaded_episodes WHERE mediaId = :id AND seasonNumber = :season ORDER BY episodeNumber")
    suspend fun getEpisodesForSeason(id: Int, season: Int): List<DownloadedEpisodeEntity>

    @Query("SELECT * FROM downloaded_episodes WHERE mediaId = :id AND seasonNumber = :season ORDER BY episodeNumber")
    fun getEpisodesForSeasonFlow(id: Int, season: Int): Flow<List<DownloadedEpisodeEntity>>

    @Query("DELETE FROM downloaded_episodes WHERE itemId = :itemId")
    suspend fun deleteEpisode(itemId: String)

    /**
     * Removes every episode row of the series, but neither its title row nor its files.
     */
    @Query("DELETE FROM downloaded_episodes WHERE mediaId = :id")
    suspend fun deleteEpisodesForSeries(id: Int)
}
