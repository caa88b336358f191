package lists

import android.Manifest
import app.audio.RowEntry
import app.audio.addToQueue
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.mediastore.MediaStoreStub
import testing.AppRule

@RunWith(RobolectricTestRunner::class)
class DebugTest {
    @get:Rule
    val app = AppRule()

    @Test
    fun debug() {
        val ctx = RuntimeEnvironment.getApplication()
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        for (t in listOf("One", "Two"))
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, MediaStoreStub.audioUri(t)), ShadowMediaPlayer.MediaInfo(60000, 0))
        app.waitUntil("c") { app.activity.model.mediaController != null }
        val rows = listOf("One", "Two").map { RowEntry(3, it, MediaStoreStub.audioUri(it).toString(), 0, true) }
        println("added " + runBlocking { addToQueue(ctx, ArrayList(rows), true, 0) })
        val c = app.activity.model.mediaController!!
        c.transportControls.playFromMediaId(rows[0].uriString, null)
        repeat(30) {
            app.idle(); Thread.sleep(50)
            println("state ${c.playbackState?.state} svc ${app.service.get().sessionCompat.controller.playbackState?.state} meta ${c.metadata?.getString("android.media.metadata.TITLE")}")
        }
    }
}
