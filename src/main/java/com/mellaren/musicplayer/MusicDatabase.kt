package com.mellaren.musicplayer

import androidx.room.RoomDatabase
import favorites.FavoritesStore
import playlist.FavoriteDao
import app.recents.QueueDao
import app.weblink.PlaylistDao

/**
 * Room generates the concrete subclass; each abstract accessor returns a DAO instance.
 */
abstract class MusicDatabase : RoomDatabase() {

    abstract fun playlistDao(): PlaylistDao

    abstract fun musicDao(): FavoriteDao

    abstract fun albumDao(): FavoritesStore

    abstract fun artistDao(): QueueDao
}
