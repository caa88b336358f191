/*
 * Drives MusicService through the activity's media controller and checks the session state,
 * metadata, notification actions and recents table it produces. Each test calls queue first, which
 * makes the titles playable, writes them through addToQueue and waits for the controller. The
 * transport controls then act, and waitPlaying or app.waitUntil polls until the session agrees.
 * Looper time moves only when idled, so idleFor and playToTheEnd advance playback instead of
 * sleeping.
 */
package playback

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_URI
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE
import android.support.v4.media.session.PlaybackStateCompat
import app.audio.RowEntry
import app.audio.addToQueue
import app.audio.getDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.mediastore.MediaStoreStub
import testing.AppRule
import testing.io
import java.io.File
import java.io.IOException
import java.time.Duration

/** MusicService plays the queue through the media session, as the screens drive it. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule
    val app = AppRule(music)

    /**
     * A getter, so each use reads the activity's current controller. The !! throws while it is
     * null, which is why queue waits for it.
     */
    private val controller get() = app.activity.model.mediaController!!
    private val controls get() = controller.transportControls

    @Test
    fun playsTheQueueFromTheSessionAndPausesFromTheNotification() {
        val uris = queue("One", "Two", "Three")
        // The media id is the uri string that queue returned, so this starts Two.
        controls.playFromMediaId(uris[1], null)
        waitPlaying("Two")
        assertEquals(uris[1], controller.metadata.getString(METADATA_KEY_MEDIA_URI))
        // Expects the actions in this order; the pause intent below is taken from index 2 of the
        // same notification.
        val notification = notifications().getNotification(2)
        assertEquals(listOf("Previous", "Next", "Pause"), notification.actions.map { it.title.toString() })

        controls.skipToNext()
        waitPlaying("Three")
        // Three seconds of looper time advance Three's position, so the pause can store at least
        // 3000 ms in recents.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val pause = notifications().getNotification(2).actions[2].actionIntent
        // Hands the pause action's saved intent straight to the service's onStartCommand, with
        // flags 0 and start id 1.
        app.service.withIntent(shadowOf(pause).savedIntent).startCommand(0, 1)
        app.waitUntil("paused, in recents at its position") {
            state() == PlaybackStateCompat.STATE_PAUSED && recentPositions()["Three"]!! >= 3000
        }
    }

    @Test
    fun twoQuickSkipsPlayTheSecondNextEntry() {
        val uris = queue("One", "Two", "Three")
        controls.playFromMediaId(uris[0], null)
        waitPlaying("One")
        // Both presses land before the player has handled the first (reading controls idles the looper).
        controls.run { skipToNext(); skipToNext() }
        waitPlaying("Three")
    }

    @Test
    fun theEndOfTheQueueStopsUnlessRepeatWrapsToTheFirst() {
        val uris = queue("One", "Two", "Three")
        controls.playFromMediaId(uris[2], null)
        waitPlaying("Three")
        // 61 s of looper time passes the end of the one-minute track; with no repeat mode set,
        // playback is expected to stop.
        playToTheEnd()
        app.waitUntil("stopped") { state() == PlaybackStateCompat.STATE_NONE }

        controls.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL)
        controls.playFromMediaId(uris[2], null)
        waitPlaying("Three")
        playToTheEnd()
        waitPlaying("One")
    }

    @Test
    fun recentsKeepTheLastFiveEntriesPlayed() {
        val uris = queue(*names.toTypedArray())
        // Plays all six in turn. Recents should keep only the last five, so One drops out and
        // names.drop(1) gives Two to Six.
        for ((uri, name) in uris.zip(names)) {
            controls.playFromMediaId(uri, null)
            waitPlaying(name)
        }
        app.waitUntil("five recents") { recents() == names.drop(1) }
    }

    @Test
    fun aFailingSourceGivesErrorAndTheNextPlayStartsAfterIt() {
        val uris = queue("One", "Two", "Three", failing = "Two")
        controls.playFromMediaId(uris[1], null)
        app.waitUntil("error") { state() == PlaybackStateCompat.STATE_ERROR }
        // Play after the error is expected to skip Two.
        controls.play()
        waitPlaying("Three")
    }

    @Test
    fun headphonesOutPausesPlayback() {
        controls.playFromMediaId(queue("One")[0], null)
        waitPlaying("One")
        app.activity.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        app.waitUntil("paused") { state() == PlaybackStateCompat.STATE_PAUSED }
    }

    /** Queues [titles] as a screen does (addToQueue; playing from a media id reloads the queue); each source lasts a minute. */
    private fun queue(vararg titles: String, failing: String? = null): List<String> {
        // The uri string also serves as the media id that playFromMediaId takes.
        val rows = titles.map { RowEntry(3, it, MediaStoreStub.audioUri(it).toString(), 0, true) }
        app.playable(*titles)
        // Makes setting that title's source throw IOException, although the line above gave it a
        // length.
        failing?.let { ShadowMediaPlayer.addException(DataSource.toDataSource(app.activity, MediaStoreStub.audioUri(it)), IOException("unreadable")) }
        // addToQueue suspends and returns how many rows it queued, so every row must have been
        // taken.
        assertEquals(rows.size, runBlocking { addToQueue(app.activity, ArrayList(rows), true, 0) })
        app.waitUntil("controller connected") { app.activity.model.mediaController != null }
        return rows.map { it.uriString }
    }

    private fun state() = controller.playbackState?.state

    private fun recents() = recentPositions().keys.toList()

    /**
     * Room refuses the main thread, so the read runs through io. associate keeps the DAO's order
     * and, for a duplicate name, the last position.
     */
    private fun recentPositions() = getDatabase(app.activity).let { db -> io { db.recentDao().getAll().associate { it.name to it.position } } }

    private fun notifications() =
        shadowOf(app.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * 61 s passes the 60000 ms length that playable gives every title.
     */
    private fun playToTheEnd() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))

    private fun waitPlaying(title: String) = app.waitUntil("$title playing") {
        state() == PlaybackStateCompat.STATE_PLAYING && controller.metadata?.getString(METADATA_KEY_TITLE) == title
    }

    companion object {
        private val names = listOf("One", "Two", "Three", "Four", "Five", "Six")

        /** A media-store folder with six tracks. */
        private val music = File("target/playback-music").apply {
            // The files stay empty; each title's length comes from playable, not from the file.
            File(this, "A").mkdirs()
            names.forEach { File(this, "A/$it.mp3").createNewFile() }
        }
    }
}
