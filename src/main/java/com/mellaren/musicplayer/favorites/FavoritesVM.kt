package com.mellaren.musicplayer.favorites

/** This screen's names for the favorites view model and the interface its list reads. */
typealias FavoritesVM = favorites.FavoritesViewModel
typealias FavoritesVMI = favorites.FavoritesActions
