/*
 * Drives the player screen as a user would, tapping buttons by content description and menu items
 * by text. It checks the screen's texts, the session and the fields of the service's Player. The
 * helpers stack: queue adds rows and waits until the Player's cursor holds them, and queueAndPlay
 * taps Play and waits for the title, duration and Pause button. Each test acts from there. Player
 * fields are read by reflection through playerField, and seekAskedBy holds the decoder's seek so
 * the position a button requested can be read before any clamp inside the decoder.
 */
package player

import android.Manifest
import android.database.Cursor
import android.media.audiofx.Visualizer
import android.support.v4.media.session.MediaControllerCompat
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import app.audio.RowEntry
import app.audio.addToQueue
import app.audio.getPreferences
import app.player.ui.RootViewModel
import com.mellaren.musicplayer.music.MusicService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
import java.io.IOException

/** The player screen (root_route) drives playback through the activity's media controller. */
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    @get:Rule
    val app = AppRule()

    private val controller: MediaControllerCompat get() = app.activity.model.mediaController!!

    private fun grant(permission: String) =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission)

    /** Idles the main looper until [done] holds, while Room and the player work on other threads. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // Allows 20 s of wall time. app.idle only runs tasks already due and never moves the
        // looper's clock, so delayed tasks do not fire in this loop.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            app.idle()
            if (done()) return
            assertTrue("timed out waiting for $what; screen: ${app.texts()}", System.currentTimeMillis() < end)
            // Gives the Room and player threads time between polls.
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

    /** Queues [titles] (the decoder takes each as a 60 s track) and waits until the player has them. */
    private fun queue(vararg titles: String) {
        app.playable(*titles)
        // selected is named; the remaining RowEntry fields keep their defaults.
        val rows = ArrayList(titles.map { title -> RowEntry(3, title, MediaStoreStub.audioUri(title).toString(), selected = true) })
        runBlocking { addToQueue(app.activity, rows, true, 0) }
        waitFor("controller") { app.activity.model.mediaController != null }
        // After the custom action req_content_change, the Player's cursor is expected to hold one
        // row per title.
        controller.transportControls.sendCustomAction("req_content_change", null)
        // The cursor may be null before the first load, which the safe call allows.
        waitFor("the player's queue") { (playerField("cursor") as Cursor?)?.count == titles.size }
    }

    private fun queueAndPlay() {
        queue("One", "Two", "Three")
        click("Play")
        // The duration comes with the decoder's answer, once the track plays.
        waitFor("the first track playing") { app.texts().containsAll(listOf("One [A]", "01:00", "Pause")) }
    }

    private fun seekTo(ms: Long, shown: String) {
        controller.transportControls.seekTo(ms)
        waitFor("position $shown") { shown in app.texts() }
    }

    /** The position that [button] asks the decoder for (held there, so the decoder's own clamp cannot hide it). */
    private fun seekAskedBy(button: String): Int {
        val decoder = Shadow.extract<ShadowMediaPlayer>(playerField("mediaPlayer"))
        // A seekDelay of -1 keeps the seek pending rather than completing it, so pendingSeek keeps
        // the asked position. Until a seek arrives, pendingSeek reads -1, which the wait below
        // tests.
        decoder.seekDelay = -1
        click(button)
        waitFor("a seek") { decoder.pendingSeek != -1 }
        // Later seeks complete at once again; the held value is still read below.
        decoder.seekDelay = 0
        return decoder.pendingSeek
    }

    @Test
    fun showsTheTrackAndDrivesPlayback() {
        queueAndPlay()
        val texts = app.texts()
        // The position in the queue: first of three.
        assertTrue(texts.toString(), "1/3" in texts)
        click("Next")
        waitFor("the second track") { "Two [A]" in app.texts() && "2/3" in app.texts() }
        menu("Settings", "Repeat")
        // The Repeat choice should reach the session's extras as a boolean.
        waitFor("repeat on in the session") { controller.extras?.getBoolean("repeat") == true }
    }

    @Test
    fun seeksTenSecondsClampedToTheTrack() {
        queueAndPlay()
        seekTo(55000, "00:55")
        // From 55 s, ten seconds forward would be 65 s; the asked seek is expected to stop at the
        // 60000 ms length.
        assertEquals("the end, not 65 s", 60000, seekAskedBy("Forward 10 seconds"))
        seekTo(4000, "00:04")
        // From 4 s, ten seconds back would be -6000 ms; the asked seek is expected to be 0.
        assertEquals("the start, not -6 s", 0, seekAskedBy("Back 10 seconds"))
    }

    @Test
    fun audioGraphWithRecordPermissionTurnsTheVisualizerOn() {
        queueAndPlay()
        // Granted before the menu choice, so turning the graph on needs no request.
        grant(Manifest.permission.RECORD_AUDIO)
        menu("Settings", "Audio graph")
        assertTrue(app.activity.getPreferences().getBoolean("audio_graph_key", false))
        val visualizer = waitForVisualizer()
        // A simulated capture, whose waveform the view model should then receive through the
        // session.
        Shadow.extract<ShadowVisualizer>(visualizer).triggerDataCapture()
        waitFor("the waveform from the session") { viewModel().isAudioGraphOn() && viewModel().getWaveform() != null }
    }

    @Test
    fun audioGraphWithoutRecordPermissionExplainsAndAsks() {
        queueAndPlay()
        menu("Settings", "Audio graph")
        assertTrue("the choice is kept", app.activity.getPreferences().getBoolean("audio_graph_key", false))
        // Without the permission, the stored choice does not turn the graph on.
        assertFalse(viewModel().isAudioGraphOn())
        app.compose.onNodeWithText("OK").performClick()
        app.idle()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(app.activity).lastRequestedPermission?.requestedPermissions?.single())
        // No Visualizer exists while the permission has only been requested.
        assertNull(playerField("visualizer"))
    }

    @Test
    fun playWithoutPermissionOrQueueOrDecoderShowsWhy() {
        // There is no playable call here, so the storage permission is not yet granted.
        waitFor("controller") { app.activity.model.mediaController != null }
        click("Play")
        app.snackbar("Storage permission is needed to find your music")
        // The start asked for the permission that the app checks.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(app.activity).lastRequestedPermission?.requestedPermissions?.single())
        grant(Manifest.permission.READ_EXTERNAL_STORAGE)
        click("Play")
        app.snackbar("Add music to the queue first")
        queue("Three")
        // Registered after queue, so the queue is loaded but the decoder fails when Play sets
        // Three's source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app.activity, MediaStoreStub.audioUri("Three")), IOException())
        click("Play")
        waitFor("the play-error snackbar") { "Cannot play this track" in app.texts() }
    }

    private fun viewModel() = ViewModelProvider(app.activity)[RootViewModel::class.java]

    /** A field of the service's Player (the visualizer lives there only). */
    private fun playerField(name: String): Any? {
        // Takes the private player field of the service the rule created; a renamed field throws
        // here.
        val player = MusicService::class.java.getDeclaredField("player").apply { isAccessible = true }.get(app.service.get())
        return Player::class.java.getDeclaredField(name).apply { isAccessible = true }.get(player)
    }

    private fun waitForVisualizer(): Visualizer {
        // Waits until the Player holds a Visualizer that is enabled, then reads it again to return
        // it.
        waitFor("the visualizer on") { (playerField("visualizer") as Visualizer?)?.enabled == true }
        return playerField("visualizer") as Visualizer
    }
}
