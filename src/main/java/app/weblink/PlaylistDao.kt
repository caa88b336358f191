package app.weblink

/** The queue view model reaches the play queue through the database's playlistDao(). */
typealias PlaylistDao = app.recents.QueueDao
