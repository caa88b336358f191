package testing

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.media.MediaBrowserServiceCompat
import com.mellaren.musicplayer.activities.MainActivity
import com.mellaren.musicplayer.music.MusicService
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import app.audio.getDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import stubs.drive.DriveServerStub
import stubs.mediastore.MediaStoreStub
import java.io.File

/** Runs [block] off the main thread, which the tests run on and Room refuses. */
fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

/**
 * Starts the app as the phone would: the media store (stand-in) serves [musicDir], MusicService is
 * created and bound for the media browser, then MainActivity is launched and resumed.
 */
class AppRule(private val musicDir: File = File("src/test/resources/music")) : TestRule {
    /**
     * Set in before(); reading either one earlier throws.
     */
    lateinit var service: ServiceController<MusicService>
    lateinit var drive: DriveServerStub

    private val host = object : ExternalResource() {
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            // Cleared before the activity can build them, so each test starts with its own
            // database and view models.
            forgetDatabase()
            forgetViewModelFactory()
            drive = DriveServerStub.start(app)
            MediaStoreStub.register(musicDir)
            // A player called in the wrong state fails as on a phone, instead of doing nothing.
            ShadowMediaPlayer.setCreateListener { _, player -> player.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
            val intent = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)
            // Only created, not started: the bind mapping below hands the media browser this
            // instance's binder.
            service = Robolectric.buildService(MusicService::class.java, intent).create()
            // Robolectric does not bind services by itself; this answers a bind to MusicService
            // with the binder from onBind.
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, MusicService::class.java), service.get().onBind(intent))
        }

        override fun after() {
            drive.stop()
            // Runs after the activity rule has finished, since host is the outer rule.
            service.destroy()
        }
    }

    val compose = createAndroidComposeRule<MainActivity>()

    val activity: MainActivity get() = compose.activity

    override fun apply(base: org.junit.runners.model.Statement, description: org.junit.runner.Description) =
        RuleChain.outerRule(host).around(compose).apply(base, description)

    fun idle() {
        // Runs tasks already due on the main looper, then lets Compose settle; the clock does not
        // move.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    /** Lets the main looper's clock run (delays, Room and IO answers) until [done] holds, for up to 10 s. */
    fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Each round moves the looper clock 50 ms, so delays the app has posted come due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            idle()
            if (done()) return
            org.junit.Assert.assertTrue("timed out waiting for $what; screen: ${texts()}", System.currentTimeMillis() < end)
            // Gives background threads time to post work before the next round.
            Thread.sleep(20)
        }
    }

    /** Waits for the snackbar [message], then dismisses it: the host hands on the next event only after that. */
    fun snackbar(message: String) {
        waitUntil(message) { message in texts() }
        activity.drawer.snackbarHostState.currentSnackbarData?.dismiss()
    }

    /** Grants the storage permission and lets the decoder stand-in play [titles] as one-minute tracks. */
    fun playable(vararg titles: String) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        for (title in titles) ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(RuntimeEnvironment.getApplication(), MediaStoreStub.audioUri(title)),
            ShadowMediaPlayer.MediaInfo(60000, 0))
    }

    /** The names in the play queue (Room refuses the main thread). */
    fun queued() = getDatabase(activity).let { db -> io { db.queueDao().getAll() } }.map { it.name }

    /** Every text and content description on the screen, in drawing order. */
    fun texts(): List<String> {
        idle()
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out.add(it.text) }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out.add(it.text) }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out.add(it) }
            node.children.forEach { walk(it) }
        }
        // The screen first, then any dialog open over it.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it) }
        return out
    }

    /** Opens the drawer and taps [item]. */
    fun tapDrawer(item: String) {
        activity.scope.launch { activity.drawer.drawerState.open() }
        idle()
        // Scrolled into view first, since the item may lie below the drawer's visible part.
        compose.onNode(hasText(item) and hasClickAction()).performScrollTo().performClick()
        idle()
    }

    /** Taps [text] in the open dialog. */
    fun tapDialog(text: String) {
        // Only nodes inside a dialog match, so the same text on the screen behind it is not
        // tapped.
        compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
        idle()
    }

    /** The activity's window, drawn. */
    fun bitmap(): Bitmap {
        idle()
        val root = activity.window.decorView
        // Sized to the laid-out decor view; before layout its width and height are 0, which
        // createBitmap refuses.
        return Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
    }

    /** Draws the activity's window into a PNG file. */
    fun screenshot(file: File): File {
        val bmp = bitmap()
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality of 100 has no effect.
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    companion object {
        /** DBKt keeps the database it built first; an earlier test's app and files are gone, so build anew. */
        fun forgetDatabase() = Class.forName("app.audio.DBKt").getDeclaredField("database")
                .run { isAccessible = true; set(null, null) }

        /** The view-model factory keeps the first test's Application; a phone starts each launch anew. */
        fun forgetViewModelFactory() = ViewModelProvider.AndroidViewModelFactory::class.java
                .getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
    }
}
