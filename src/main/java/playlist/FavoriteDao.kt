package playlist

interface FavoriteDao {
    val names: List<String>
    val all: List<PlaylistEntry>
    fun add(entry: PlaylistEntry)
    /**
     * All three criteria are required non-null strings; none can be omitted.
     */
    fun search(title: String, artist: String, album: String): List<PlaylistEntry>
    fun getByName(name: String): List<PlaylistEntry>
    fun update(title: String, artist: String, album: String)
    fun clear()
    fun remove(name: String)
    fun delete(name: String)
}
