package com.mellaren.musicplayer.playlist

/** This screen's names for the playlist view model and the interface its list reads. */
typealias PlViewModel = playlist.PlaylistViewModel
/**
 * Typealiases make no new types, so either name can be used for the other interchangeably.
 */
typealias PlInfo = playlist.PlaylistActions
