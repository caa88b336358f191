/*
 * Stand-in for Google Drive's server (there is no Google account here). It keeps files in memory and
 * answers the Drive v3 requests that app.drive.DriveRepository makes through the real Drive client:
 * files.create and files.update as resumable uploads (the metadata first, then a PUT of the content),
 * files.list (spaces, and a q of the form name = '...'), files.get for metadata and with alt=media
 * for the content. It listens on 127.0.0.1 on an ephemeral port; start() also sets the
 * "drive_root_url" setting that MyDrive reads, so the app's Drive client talks to it.
 */
package stubs.drive

import android.content.Context
import app.audio.getPreferences
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.zip.GZIPInputStream

class DriveServerStub private constructor(private val server: HttpServer) {

    class StoredFile(val id: String, var name: String, val parents: List<String>, var mimeType: String, var content: String)

    /** The files kept, by id. */
    val files = linkedMapOf<String, StoredFile>()

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    private var running = true

    fun stop() {
        if (running) server.stop(0)
        running = false
    }

    /** Resumable uploads started and waiting for their content: the metadata and the file to update (null: create). */
    private val sessions = mutableMapOf<String, Pair<JSONObject, String?>>()

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override") ?: ex.requestMethod
        val id = path.substringAfter("/files", "").removePrefix("/").ifEmpty { null }
        synchronized(files) {
            when {
                // files.create (POST) and files.update (PATCH) start a resumable upload with the metadata...
                path.startsWith("/upload/drive/v3/files") && (method == "POST" || method == "PATCH") -> {
                    val uploadId = "u${sessions.size + 1}"
                    sessions[uploadId] = JSONObject(body(ex).ifEmpty { "{}" }) to id
                    ex.responseHeaders.set("Location", "$url${path.removePrefix("/")}?uploadType=resumable&upload_id=$uploadId")
                    reply(ex, 200, "")
                }
                // ...then PUT the content to the upload's address.
                path.startsWith("/upload/drive/v3/files") && method == "PUT" -> {
                    val (meta, target) = sessions.remove(query["upload_id"]) ?: return reply(ex, 404, "{}")
                    val content = body(ex)
                    val file = if (target == null) {
                        val parents = meta.optJSONArray("parents")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
                        StoredFile("f${files.size + 1}", meta.optString("name"), parents, meta.optString("mimeType", "text/plain"), content)
                            .also { files[it.id] = it }
                    } else {
                        // An update changes only the name and content: a new mimeType in the
                        // metadata is ignored, unlike Drive.
                        files[target]?.apply { if (meta.has("name")) name = meta.getString("name"); this.content = content }
                            ?: return reply(ex, 404, "{}")
                    }
                    reply(ex, 200, json(file).toString())
                }
                path == "/drive/v3/files" && method == "GET" -> {
                    // Only a name = '...' term of q is read and any other term is ignored, where
                    // Drive applies the whole query.
                    val name = query["q"]?.let { Regex("name\\s*=\\s*'([^']*)'").find(it)?.groupValues?.get(1) }
                    // Without spaces=appDataFolder every file is listed, appData ones included;
                    // Drive lists only the spaces asked for.
                    val list = files.values.filter { (query["spaces"] != "appDataFolder" || "appDataFolder" in it.parents) && (name == null || it.name == name) }
                    reply(ex, 200, JSONObject().put("kind", "drive#fileList").put("files", JSONArray(list.map { json(it) })).toString())
                }
                // files.get: the metadata, or with alt=media (under /download/) the content.
                (path.startsWith("/drive/v3/files/") || path.startsWith("/download/drive/v3/files/")) && method == "GET" -> {
                    val file = files[id] ?: return reply(ex, 404, "{}")
                    if (query["alt"] == "media") reply(ex, 200, file.content, file.mimeType) else reply(ex, 200, json(file).toString())
                }
                else -> reply(ex, 404, "{}")
            }
        }
    }

    private fun json(file: StoredFile) = JSONObject().put("kind", "drive#file").put("id", file.id)
        .put("name", file.name).put("mimeType", file.mimeType)

    private fun body(ex: HttpExchange): String {
        val gzip = ex.requestHeaders.getFirst("Content-Encoding") == "gzip"
        return (if (gzip) GZIPInputStream(ex.requestBody) else ex.requestBody).readBytes().toString(Charsets.UTF_8)
    }

    private fun reply(ex: HttpExchange, code: Int, text: String, type: String = "application/json; charset=UTF-8") {
        val bytes = text.toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Starts the stand-in and points the app's "drive_root_url" setting at it. */
        fun start(context: Context): DriveServerStub {
            val stub = DriveServerStub(HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0))
            stub.server.createContext("/") { stub.handle(it) }
            stub.server.start()
            context.getPreferences().edit().putString("drive_root_url", stub.url).commit()
            return stub
        }
    }
}
