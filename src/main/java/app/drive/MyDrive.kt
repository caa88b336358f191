/*
 * Saves favorites and playlist entries as one JSON file in a Drive app folder, and restores them,
 * for the two drawer dialogs that start these jobs. The Drive client is built on first use,
 * pointed at a root URL taken from preferences or a string resource, and wrapped in
 * DriveRepository. backup builds the JSON on the IO dispatcher, then creates or updates the file
 * depending on findBackup. restore reads that file and replaces both tables in one transaction.
 * Both run through report, which turns any exception into false and posts a done or failed
 * snackbar through host.model.
 */
package app.drive

import androidx.compose.material.AlertDialog
import androidx.compose.material.MaterialTheme
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.audio.getDatabase
import app.audio.getPreferences
import app.ui.components.resolveTint
import com.google.api.client.http.HttpRequestInitializer
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.mellaren.musicplayer.R
import favorites.FavoriteItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import playlist.PlaylistEntry
import java.io.File

/** Backup and restore of favorites and playlists to Drive's app folder, for the drawer's backup items. */
class MyDrive(private val host: MainScreenHost) {
    /**
     * A getter, so it is read afresh from host.activity each time. It uses the application context
     * rather than the activity.
     */
    private val context get() = host.activity.applicationContext

    /**
     * Stand-in for Google sign-in: there is no Google account here, so requests go out without
     * credentials. The server is the one the "drive_root_url" setting names (by default Drive's).
     */
    private val signIn = HttpRequestInitializer { }

    /**
     * Built lazily on the first findBackup, backup or restore. The drive_root_url preference
     * overrides the resource, but it is read only once per MyDrive instance.
     */
    private val repository by lazy {
        val rootUrl = context.getPreferences().getString("drive_root_url", null) ?: context.getString(R.string.drive_root_url)
        DriveRepository(Drive.Builder(NetHttpTransport(), GsonFactory.getDefaultInstance(), signIn)
            .setRootUrl(rootUrl).setApplicationName(context.getString(R.string.app_name)).build())
    }

    /** The id of the backup file in the app folder, or null when there is none. */
    suspend fun findBackup(): String? =
        repository.listFiles().await().files.orEmpty().firstOrNull { it.name == BACKUP_NAME }?.id

    /** Writes favorites and playlists to the backup file (created, or updated when it exists). */
    suspend fun backup(): Boolean = report(R.string.backup_done, R.string.backup_failed) {
        // Built off the main thread because backupJson queries the database.
        val json = withContext(Dispatchers.IO) { backupJson() }
        // The lookup decides between create and update. Only the first file named BACKUP_NAME is
        // matched.
        val id = findBackup()
        if (id == null) {
            // createFile takes a File, so the JSON is first written to the cache directory under
            // the same name, replacing any earlier copy.
            val file = File(context.cacheDir, BACKUP_NAME).apply { writeText(json) }
            // A null result from createFile throws here, and report turns that into the
            // backup_failed message.
            checkNotNull(repository.createFile(file).await())
        } else {
            repository.updateFile(id, BACKUP_NAME, json).await()
        }
    }

    /** Replaces favorites and playlists with the backup's. */
    suspend fun restore(): Boolean = report(R.string.restore_done, R.string.restore_failed) {
        // With no backup, checkNotNull throws and report shows restore_failed. The JSON is parsed
        // before anything is deleted, so a malformed file leaves the tables as they were.
        val json = JSONObject(repository.readFile(checkNotNull(findBackup())).await().second)
        withContext(Dispatchers.IO) { restoreJson(json) }
    }

    /**
     * Exceptions from job are printed and become false. The snackbar is posted in either case, so
     * each call shows exactly one message.
     */
    private suspend fun report(done: Int, failed: Int, job: suspend () -> Unit): Boolean {
        val ok = try { job(); true } catch (e: Exception) { e.printStackTrace(); false }
        host.model.showSnackbar(SnackbarEvent.Plain(context.getString(if (ok) done else failed)))
        return ok
    }

    /**
     * Builds {"favorites":[{"name","uri"}],"playlists":[{"playlist","name","uri"}]}. Each
     * favorite's title is stored under "name".
     */
    private fun backupJson(): String {
        val db = getDatabase(context)
        val favorites = JSONArray()
        db.favoritesStore().getItems().forEach { favorites.put(JSONObject().put("name", it.title).put("uri", it.uri)) }
        val playlists = JSONArray()
        // Entries from every playlist are flattened into one array, and each row carries its
        // playlist's name. A playlist with no entries produces no row, so it does not come back on
        // restore.
        db.playlistDao().playlistNames().flatMap { db.playlistDao().getPlaylistItems(it) }.forEach {
            playlists.put(JSONObject().put("playlist", it.playlist).put("name", it.name).put("uri", it.uri))
        }
        return JSONObject().put("favorites", favorites).put("playlists", playlists).toString()
    }

    /**
     * getJSONArray throws when either key is missing, before the transaction starts, so nothing is
     * cleared in that case.
     */
    private fun restoreJson(json: JSONObject) {
        val db = getDatabase(context)
        val favorites = json.getJSONArray("favorites")
        val playlists = json.getJSONArray("playlists")
        // All clears and inserts run in one Room transaction. If a row lacks a key, getString
        // throws, the transaction rolls back and the old data stays.
        db.runInTransaction {
            db.favoritesStore().clear()
            // Every existing playlist is deleted by name. Playlists come back only through the
            // entries inserted below.
            db.playlistDao().playlistNames().forEach { db.playlistDao().deletePlaylist(it) }
            for (i in 0 until favorites.length()) {
                val row = favorites.getJSONObject(i)
                db.favoritesStore().add(FavoriteItem().apply { title = row.getString("name"); uri = row.getString("uri") })
            }
            for (i in 0 until playlists.length()) {
                val row = playlists.getJSONObject(i)
                db.playlistDao().insert(PlaylistEntry().apply {
                    playlist = row.getString("playlist"); name = row.getString("name"); uri = row.getString("uri")
                })
            }
        }
    }

    /** The drawer's Backup dialog; it warns when a backup would be replaced. */
    @Composable
    fun BackupDialog(close: () -> Unit) {
        // Starts false, so the overwrite warning appears only once the lookup has finished. A
        // failed lookup counts as no backup.
        var exists by remember { mutableStateOf(false) }
        // Keyed on Unit, so the lookup runs once each time the dialog enters composition.
        LaunchedEffect(Unit) { exists = runCatching { findBackup() != null }.getOrDefault(false) }
        AlertDialog(
            onDismissRequest = close,
            confirmButton = {
                TextButton(onClick = { close(); host.scope.launch { backup() } }, content = BackupComposables.backupButton)
            },
            dismissButton = { TextButton(onClick = close, content = BackupComposables.cancelBackupButton) },
            title = BackupComposables.gdriveBackupLabel,
            text = if (exists) BackupComposables.overwriteBackupLabel else null,
            backgroundColor = MaterialTheme.colors.resolveTint(),
        )
    }

    /** The drawer's Restore dialog. */
    @Composable
    fun RestoreDialog(close: () -> Unit) {
        // Restoring always replaces the current data, so the removal warning is shown every time.
        // Confirming closes the dialog and runs restore in host.scope.
        AlertDialog(
            onDismissRequest = close,
            confirmButton = {
                TextButton(onClick = { close(); host.scope.launch { restore() } }, content = BackupComposables.restoreButton)
            },
            dismissButton = { TextButton(onClick = close, content = BackupComposables.cancelRestoreButton) },
            title = BackupComposables.gdriveRestoreLabel,
            text = BackupComposables.removeRestoreLabel,
            backgroundColor = MaterialTheme.colors.resolveTint(),
        )
    }

    /**
     * The same name is used for the Drive lookup, the cache file and the update.
     */
    private companion object {
        const val BACKUP_NAME = "music_backup.json"
    }
}
