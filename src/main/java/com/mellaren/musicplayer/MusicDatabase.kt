package com.mellaren.musicplayer

import androidx.room.Database
import androidx.room.RoomDatabase
import favorites.FavoritesStore
import playlist.FavoriteDao
import app.recents.QueueDao
import app.weblink.PlaylistDao
import app.recents.RecentDao
import app.recents.RecentEntry
import app.weblink.QueueListItem
import favorites.FavoriteItem
import playlist.PlaylistEntry

/**
 * Room generates the concrete subclass; each abstract accessor returns a DAO instance.
 */
@Database(entities = [QueueListItem::class, FavoriteItem::class, PlaylistEntry::class, RecentEntry::class], version = 6, exportSchema = false)
abstract class MusicDatabase : RoomDatabase() {

    fun playlistDao(): PlaylistDao = queueDao()

    abstract fun musicDao(): FavoriteDao

    fun albumDao(): FavoritesStore = favoritesStore()

    fun artistDao(): QueueDao = queueDao()

    /** The tables of version 6: queue, favorites, playlists (also musicDao) and recents. */
    abstract fun queueDao(): QueueDao

    abstract fun favoritesStore(): FavoritesStore

    fun favoriteDao(): FavoriteDao = musicDao()

    abstract fun recentDao(): RecentDao
}
