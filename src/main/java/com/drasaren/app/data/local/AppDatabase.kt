/*
 * Declares the Room database that holds the downloads: titles, their episodes and cast rows, all
 * reached through one DAO.
 */
package com.drasaren.app.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.drasaren.app.data.local.dao.DownloadDao
import com.drasaren.app.data.local.entity.DownloadedCastEntity
import com.drasaren.app.data.local.entity.DownloadedEpisodeEntity
import com.drasaren.app.data.local.entity.DownloadedMediaEntity

/**
 * Schema version 1, with no schema export; a changed entity needs a version bump and a migration.
 */
@Database(
    entities = [DownloadedMediaEntity::class, DownloadedEpisodeEntity::class, DownloadedCastEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun downloadDao(): DownloadDao
}
