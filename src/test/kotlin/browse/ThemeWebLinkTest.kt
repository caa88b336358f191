/*
 * Tests the background picker, which lists media store images and stores the pick under
 * wallpaper_key. Also tests the web link screen, which checks a long-pressed music link with a
 * request and then queues it. The images come from a temp directory of two small PNGs handed to
 * AppRule, and the links point at a local HttpServer on a free port. Two latches let a test hold
 * the /slow.mp3 answer and then wait until it has been sent. Long presses are simulated on
 * Robolectric's web view by setting its hit test result and running its long-click listener.
 */
package browse

import android.Manifest
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import app.audio.getPreferences
import app.player.ui.RootViewModel
import app.theme.ThemeViewModel
import com.mellaren.musicplayer.R
import com.mellaren.musicplayer.queue.WebLinkActivity
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import testing.AppRule
import java.awt.image.BufferedImage
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.io.path.createTempDirectory

/** The player's background from the media store's images (theme_route), and music links from the web. */
@RunWith(RobolectricTestRunner::class)
class ThemeWebLinkTest {
    /** The media store stand-in serves two images. */
    private val images = createTempDirectory("images").toFile().apply {
        // The files are written while the class is built, before app, declared below, is created
        // with this directory.
        for (name in listOf("sea.png", "sun.png"))
            ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", resolve(name))
    }

    @get:Rule
    val app = AppRule(images)

    /** Lets /slow.mp3 answer; [answered] opens once the server has answered a request. */
    private val slowAnswer = CountDownLatch(1)
    private val answered = CountDownLatch(1)

    /** A local web server: /missing.mp3 answers 404, /slow.mp3 waits for [slowAnswer], every other path 200. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The /slow.mp3 request blocks for up to 10 seconds until the test counts slowAnswer down.
        createContext("/") { exchange ->
            if (exchange.requestURI.path == "/slow.mp3") slowAnswer.await(10, TimeUnit.SECONDS)
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/missing.mp3") 404 else 200, -1)
            exchange.close()
            // Counted down only after the response is sent and closed.
            answered.countDown()
        }
    }

    /**
     * Port 0 at create lets the system pick a free port; url reads the one that was bound.
     */
    private fun url(path: String) = "http://127.0.0.1:${server.address.port}/$path"

    @Before
    fun start() {
        // Each test starts with the storage permission, which one test then takes away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        server.start()
    }

    @After
    fun stop() {
        // Stop at once without waiting for open exchanges, then delete the images.
        server.stop(0)
        images.deleteRecursively()
    }

    @Test
    fun pickedImageBecomesThePlayersBackground() {
        // Settings, then Change background, opens the picker from the player.
        app.compose.onNodeWithContentDescription("Settings").performClick()
        app.idle()
        app.compose.onNodeWithText("Change background").performClick()
        app.waitUntil("two images") { app.compose.onAllNodes(image).fetchSemanticsNodes().size == 2 }
        // The second wallpaper's uri, read from the view model to compare with what is stored.
        val second = ViewModelProvider(app.activity)[ThemeViewModel::class.java].wallpapers[1].uriString
        app.compose.onAllNodes(image)[1].performClick()
        app.waitUntil("the player") { app.activity.model.route == "root_route" }
        assertEquals(second, app.activity.getPreferences().getString("wallpaper_key", null))
        // The player loads it with Coil; a load that fails clears the player's key, so it must still be set a second on.
        val end = System.currentTimeMillis() + 1000
        // Passes only once a second has gone by and the key still matches, so an early check
        // cannot hide a failed load.
        app.waitUntil("the background shown") {
            System.currentTimeMillis() > end && ViewModelProvider(app.activity)[RootViewModel::class.java].getWallpaperKey() == second
        }
    }

    @Test
    fun defaultResetsTheBackground() {
        // commit writes at once, so the key is set before the screen opens.
        app.activity.getPreferences().edit().putString("wallpaper_key", "content://media/external/images/media/1").commit()
        app.activity.showMessage("theme_route")
        app.idle()
        // The top bar's overflow button: the last of the buttons described "" that have no text.
        app.compose.onAllNodes(hasClickAction() and hasContentDescription("") and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
                .onLast().performClick()
        app.idle()
        app.compose.onNodeWithText("Default").performClick()
        app.waitUntil("the player") { app.activity.model.route == "root_route" }
        // Default clears both the stored preference and the view model's key.
        assertNull(app.activity.getPreferences().getString("wallpaper_key", null))
        assertNull(ViewModelProvider(app.activity)[RootViewModel::class.java].getWallpaperKey())
    }

    @Test
    fun imagesLoadWhenTheAppReturnsWithTheStoragePermission() {
        // Without the permission, the picker shows its empty text.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        app.activity.showMessage("theme_route")
        app.waitUntil("the empty list") { "Nothing here yet" in app.texts() }
        // The activity goes back to STARTED, the permission is granted, then it resumes: the
        // images must load on the way back to RESUMED.
        app.compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        app.compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.waitUntil("two images") { app.compose.onAllNodes(image).fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun aSecondLoadDuringAScanStartsNoSecondScan() {
        val vm = ViewModelProvider(app.activity)[ThemeViewModel::class.java]
        // Two loads in a row; after the scan ends and half a second passes, a count of 2 shows
        // that no second scan added duplicates.
        vm.loadWallpapers()
        vm.loadWallpapers()
        val end = System.currentTimeMillis() + 500
        app.waitUntil("scanned") { !vm.isLoading && System.currentTimeMillis() > end }
        assertEquals(2, vm.wallpapers.size)
    }

    @Test
    fun longPressedMusicLinkIsQueued() {
        app.activity.showMessage("weblink_route")
        app.idle()
        // The screen's hint text is shown on arrival.
        assertTrue("Long press a music link to add it to the queue" in app.texts())
        // A link to an .mp3 that answers 200 is queued, and the app moves to the queue.
        longPress(find(app.activity.window.decorView)!!, url("song.mp3"))
        app.waitUntil("the queue") { app.activity.model.route == "queue_route" && "song.mp3" in app.texts() }
    }

    @Test
    fun otherLinksAndFailedChecksAreRefused() {
        app.activity.showMessage("weblink_route")
        app.idle()
        val webView = find(app.activity.window.decorView)!!
        longPress(webView, url("page.html"))
        // Checked right after the press, with no wait.
        assertEquals("Not a music file", ShadowToast.getTextOfLatestToast())
        longPress(webView, url("missing.mp3"))
        // The 404 answer shows Error, while the screen and the empty queue stay as they were.
        app.waitUntil("the error toast") { ShadowToast.getTextOfLatestToast() == "Error" }
        assertEquals("weblink_route", app.activity.model.route)
        assertTrue(app.queued().isEmpty())
    }

    @Test
    fun leavingTheScreenDropsAPendingCheck() {
        app.activity.showMessage("weblink_route")
        app.idle()
        // The check of slow.mp3 stays pending while the test leaves for the player.
        longPress(find(app.activity.window.decorView)!!, url("slow.mp3"))
        app.activity.showMessage("root_route")
        app.idle()
        // Release the answer and wait until it has been sent, then half a second more for a late
        // result to land.
        slowAnswer.countDown()
        assertTrue(answered.await(10, TimeUnit.SECONDS))
        val end = System.currentTimeMillis() + 500
        app.waitUntil("a while") { System.currentTimeMillis() > end }
        // Neither the route nor the queue may change from the dropped check.
        assertEquals("root_route", app.activity.model.route)
        assertTrue(app.queued().isEmpty())
    }

    @Test
    fun backWalksTheWebHistoryThenLeaves() {
        app.activity.showMessage("weblink_route")
        app.idle()
        val webView = find(app.activity.window.decorView)!!
        // Robolectric's web view keeps the history it is given: the start page, then a visited page.
        listOf("https://www.google.com", url("page.html")).forEach { shadowOf(webView).pushEntryToHistory(it) }
        // The first back steps back in the web history; the second leaves for the queue.
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.idle()
        assertEquals("https://www.google.com", webView.url)
        assertEquals("weblink_route", app.activity.model.route)
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.idle()
        assertEquals("queue_route", app.activity.model.route)
    }

    @Test
    fun webLinkActivityReturnsTheCheckedLink() {
        // WebLinkActivity, run on its own, finishes with RESULT_OK and the link under the
        // web_link_url_key extra.
        val activity = Robolectric.buildActivity(WebLinkActivity::class.java).setup().get()
        longPress(activity.findViewById<WebView>(R.id.web_view)!!, url("song.mp3"))
        app.waitUntil("the result") { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(url("song.mp3"), shadowOf(activity).resultIntent.getStringExtra(activity.getString(R.string.web_link_url_key)))
    }

    /** The background list's images: clickable, in the list. */
    private val image = hasClickAction() and hasAnyAncestor(hasScrollToIndexAction())

    /** Robolectric has no page to hit: the hit test result is set to the link, then the long-press listener runs. */
    private fun longPress(webView: WebView, link: String) {
        // The hit test result is an anchor with the link as its extra.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link))
        shadowOf(webView).onLongClickListener.onLongClick(webView)
        // Idle so the listener's effects reach the screen before the caller checks.
        app.idle()
    }

    /**
     * Searches the view tree depth first and returns the first WebView, or null if there is none.
     */
    private fun find(view: View): WebView? =
            view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }

}
