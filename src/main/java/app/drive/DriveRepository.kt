/*
 * Creates, lists, reads and updates files in the Drive app data folder and exposes each operation
 * as a Task. Each public method wraps a blocking helper in Tasks.call on a single-thread executor,
 * so calls run off the caller's thread, one at a time, in the order they were submitted. The
 * helpers receive the repository as a parameter and reach the Drive service through it. An
 * exception thrown by a helper becomes a failed Task, except that an IOException during create
 * gives a null id.
 */
package app.drive

import android.util.Pair

import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.FileList

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.Executor
import java.util.concurrent.Executors

import com.google.api.client.http.ByteArrayContent
import com.google.api.client.http.FileContent

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DriveRepository(private val mDriveService: Drive) {

    /**
     * With one thread, tasks never overlap. For example, an update submitted after a create runs
     * only after the create finishes.
     */
    private val mExecutor: Executor = Executors.newSingleThreadExecutor()


    /**
     * Uploads `path` into the app data folder and returns the new file's id, or null if the upload failed.
     */
    private fun createFileBlocking(path: File, drive: DriveRepository): String? {

        // The new file goes into appDataFolder and keeps the name of the local file.
        val metadata = com.google.api.services.drive.model.File()
            .setParents(listOf("appDataFolder"))
            .setMimeType("text/plain")
            .setName(path.name)

        // The upload body is streamed from the file on disk at path.
        val fileContent = FileContent("application/json", path)

        val googleFile = try {
            drive.mDriveService.files().create(metadata, fileContent).execute()
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }

        return googleFile?.id
    }

    @Throws(IOException::class)
    private fun listFilesBlocking(drive: DriveRepository): FileList {
        // This makes a single list request restricted to the appDataFolder space.
        return drive.mDriveService.files().list().setSpaces("appDataFolder").execute()
    }

    /**
     * Opens the file identified by `fileId` and returns a [Pair] of its name and contents.
     */
    @Throws(IOException::class)
    private fun readFileBlocking(drive: DriveRepository, fileId: String): Pair<String, String> {

        // The first request fetches only the metadata, to get the name. The second get on the same
        // id streams the file body.
        val metadata = drive.mDriveService.files().get(fileId).execute()
        val name = metadata.name

        drive.mDriveService.files().get(fileId).executeMediaAsInputStream().use { `is` ->
            BufferedReader(InputStreamReader(`is`)).use { reader ->
                // Read whole, line terminators included, so the contents come back as stored.
                val contents = reader.readText()

               return Pair.create(name, contents)
            }
        }
    }

    /**
     * Updates the file identified by `fileId` with the given `name` and `content`.
     */
    @Throws(IOException::class)
    private fun updateFileBlocking(
        name: String,
        content: String,
        drive: DriveRepository,
        fileId: String
    ): Void? {
        // The name is the only metadata field sent with this update.
        val metadata = com.google.api.services.drive.model.File()
            .setName(name)

        val contentStream = ByteArrayContent.fromString("text/plain", content)

        drive.mDriveService.files().update(fileId, metadata, contentStream).execute()


        // There is no value to return, so null satisfies the Void? type of the Task.
        return null
    }

    fun createFile(path: File): Task<String?> {
        // The Task resolves to the new file id, or to null if the upload threw an IOException.
        return Tasks.call(mExecutor) { createFileBlocking(path, this) }
    }

    fun listFiles(): Task<FileList>{
        return Tasks.call(mExecutor) { listFilesBlocking(this) }
    }

    fun readFile(fileId: String): Task<Pair<String, String>>{
        return Tasks.call(mExecutor) {
            return@call readFileBlocking(this, fileId)
        }
    }

    fun updateFile(fileId: String, name: String, content: String): Task<Void?> = Tasks.call(
        mExecutor
    ) {
        // The helper takes its arguments in a different order from this method, so the name,
        // content and fileId are reordered here.
        return@call updateFileBlocking(name,content, this, fileId)
    }
}
