/*
 * Declares the Room database over four entity tables: queue items, favorites, playlist entries and
 * recents. Room generates the implementation, and each abstract getter returns the data-access
 * object for one table.
 */
package com.mellaren.musicplayer

import androidx.room.Database
import androidx.room.RoomDatabase
import favorites.FavoritesStore
import playlist.PlaylistDao
import app.recents.QueueDao
import app.recents.RecentDao
import app.recents.RecentEntry
import app.weblink.QueueListItem
import favorites.FavoriteItem
import playlist.PlaylistEntry

/**
 * Changing any entity's columns needs this version raised, and Room then needs a migration or
 * destructive fallback to open older database files.
 */
@Database(entities = [QueueListItem::class, FavoriteItem::class, PlaylistEntry::class, RecentEntry::class], version = 6, exportSchema = false)
abstract class MusicDatabase : RoomDatabase() {

    /** The tables of version 6: playlists, favorites, queue and recents. */
    abstract fun playlistDao(): PlaylistDao

    abstract fun favoritesStore(): FavoritesStore

    abstract fun queueDao(): QueueDao

    abstract fun recentDao(): RecentDao
}
