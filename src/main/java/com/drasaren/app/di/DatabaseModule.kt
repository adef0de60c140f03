/*
 * Gives Hilt one Room database for the whole app, stored under the name "drasaren.db", and hands
 * out its download DAO.
 */
package com.drasaren.app.di

import android.content.Context
import androidx.room.Room
import com.drasaren.app.data.local.AppDatabase
import com.drasaren.app.data.local.dao.DownloadDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "drasaren.db").build()

    /**
     * Not scoped: each injection asks the singleton database for its DAO.
     */
    @Provides
    fun provideDownloadDao(db: AppDatabase): DownloadDao = db.downloadDao()
}
