package playlist

/**
 * Mutable holder whose fields start at 0 or empty and are never null.
 */
class PlaylistEntry {
    var position: Int = 0
    var title: String = ""
    var artist: String = ""
    var album: String = ""
}
