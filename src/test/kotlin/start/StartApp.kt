package start

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import testing.AppRule
import java.io.File

/**
 * The start command (README): launches the app in Robolectric, prints the texts on the screen and
 * writes a PNG of it. It is also the start job's test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val app = AppRule(File(System.getProperty("music.dir") ?: "src/test/resources/music"))

    @Test
    fun startsConnectsAndShowsThePlayer() {
        val texts = app.texts()
        println("Screen texts:")
        texts.forEach { println("  $it") }
        val png = app.screenshot(File("target/screenshots/start.png"))
        println("Screenshot: ${png.absolutePath}")
        assertNotNull("media browser connected to MusicService", app.activity.model.mediaController)
        assertTrue(app.activity.model.route == "root_route")
        // A size floor: an empty file or a near-blank image fails.
        assertTrue(png.length() > 1000)
    }
}
