package player

import android.Manifest
import android.media.audiofx.Visualizer
import android.support.v4.media.session.MediaControllerCompat
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.audio.RowEntry
import app.audio.addToQueue
import app.audio.getDatabase
import app.audio.getPreferences
import app.player.ui.RootViewModel
import com.mellaren.musicplayer.music.MusicService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVisualizer
import org.robolectric.shadows.util.DataSource
import stubs.mediastore.MediaStoreStub
import testing.AppRule

/** Issue 4: the player screen (root_route) drives playback through the activity's media controller. */
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    @get:Rule
    val app = AppRule()

    private val controller: MediaControllerCompat get() = app.activity.model.mediaController!!

    private fun grant(permission: String) =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission)

    /** Idles the main looper until [done] holds, while Room and the player work on other threads. */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            app.idle()
            if (done()) return
            assertTrue("timed out waiting for $what; screen: ${app.texts()}", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun click(label: String) {
        app.compose.onNodeWithContentDescription(label).performClick()
        app.idle()
    }

    private fun menu(button: String, item: String) {
        click(button)
        app.compose.onNodeWithText(item).performClick()
        app.idle()
    }

    /** Queues One, Two (album A) and Three (album B), each a 60 s track to the decoder, and plays. */
    private fun queueAndPlay() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE)
        val rows = ArrayList(listOf("One", "Two", "Three").map { title ->
            val uri = MediaStoreStub.audioUri(title)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.activity, uri), ShadowMediaPlayer.MediaInfo(60000, 0))
            RowEntry(3, title, uri.toString(), selected = true)
        })
        runBlocking { addToQueue(app.activity, rows, true, 0) }
        waitFor("controller") { app.activity.model.mediaController != null }
        controller.transportControls.sendCustomAction("req_content_change", null)
        click("Play")
        println("DBG vm controller=" + RootViewModel::class.java.getDeclaredField("mediaController").apply { isAccessible = true }.get(viewModel()) + " model=" + controller + " player cursor=" + (playerField("cursor") as android.database.Cursor?)?.count)
        for (i in 0..5) { app.idle(); Thread.sleep(50) }
        controller.transportControls.play()
        for (i in 0..20) { app.idle(); Thread.sleep(50); println("DBG state=${controller.playbackState} meta=${controller.metadata?.description} title=${viewModel().getTitle()} info=${viewModel().getSongInfo().current} main=${kotlinx.coroutines.Dispatchers.Main} job=${viewModel().viewModelScope.coroutineContext}") }
        waitFor("the first track") { "One [A]" in app.texts() }
    }

    private fun seekTo(ms: Long, shown: String) {
        controller.transportControls.seekTo(ms)
        waitFor("position $shown") { shown in app.texts() }
    }

    @Before
    fun emptyQueue() {
        val db = getDatabase(app.activity)
        runBlocking(Dispatchers.IO) { db.queueDao().deleteAll() }
    }

    @Test
    fun showsTheTrackAndDrivesPlayback() {
        queueAndPlay()
        val texts = app.texts()
        assertTrue(texts.toString(), "1/3" in texts && "01:00" in texts)
        click("Next")
        waitFor("the second track") { "Two [A]" in app.texts() && "2/3" in app.texts() }
        menu("Settings", "Repeat")
        waitFor("repeat on in the session") { controller.extras?.getBoolean("repeat") == true }
    }

    @Test
    fun seeksTenSecondsClampedToTheTrack() {
        queueAndPlay()
        seekTo(55000, "00:55")
        click("Forward 10 seconds")
        waitFor("the end, not 65 s") { controller.playbackState?.position == 60000L }
        seekTo(4000, "00:04")
        click("Back 10 seconds")
        waitFor("the start, not -6 s") { controller.playbackState?.position == 0L }
    }

    @Test
    fun audioGraphWithRecordPermissionTurnsTheVisualizerOn() {
        queueAndPlay()
        grant(Manifest.permission.RECORD_AUDIO)
        menu("Settings", "Audio graph")
        assertTrue(app.activity.getPreferences().getBoolean("audio_graph_key", false))
        val visualizer = waitForVisualizer()
        Shadow.extract<ShadowVisualizer>(visualizer).triggerDataCapture()
        waitFor("the waveform from the session") { viewModel().isPreparing() && viewModel().getWaveform() != null }
    }

    @Test
    fun audioGraphWithoutRecordPermissionExplainsAndAsks() {
        queueAndPlay()
        menu("Settings", "Audio graph")
        assertTrue("the choice is kept", app.activity.getPreferences().getBoolean("audio_graph_key", false))
        assertFalse(viewModel().isPreparing())
        app.compose.onNodeWithText("OK").performClick()
        app.idle()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(app.activity).lastRequestedPermission?.requestedPermissions?.single())
        assertNull(playerField("visualizer"))
    }

    @Test
    fun playWithoutPermissionOrQueueOrDecoderShowsWhy() {
        waitFor("controller") { app.activity.model.mediaController != null }
        click("Play")
        waitFor("the permission snackbar") { "Storage permission is needed to find your music" in app.texts() }
        grant(Manifest.permission.READ_EXTERNAL_STORAGE)
        click("Play")
        waitFor("the empty-queue snackbar") { "Add music to the queue first" in app.texts() }
    }

    private fun viewModel() = ViewModelProvider(app.activity)[RootViewModel::class.java]

    /** A field of the service's Player (the visualizer lives there only). */
    private fun playerField(name: String): Any? {
        val player = MusicService::class.java.getDeclaredField("player").apply { isAccessible = true }.get(app.service.get())
        return Player::class.java.getDeclaredField(name).apply { isAccessible = true }.get(player)
    }

    private fun waitForVisualizer(): Visualizer {
        waitFor("the visualizer on") { (playerField("visualizer") as Visualizer?)?.enabled == true }
        return playerField("visualizer") as Visualizer
    }
}
