/*
 * Drives the drawer through AppRule and checks what each action stores, starts or reports. The
 * theme choice is stored under app_dark_theme and read back by the Compose drawer, by a new model
 * after a restart and by AppCompat's default night mode. The LoggedEvents shadow replaces
 * FirebaseAnalytics.logEvent and collects each event in a static list, emptied before every test,
 * so reporting is judged by that list. The consent test also installs a ProxySelector that records
 * every URI the process tries to reach, and expects none.
 */
package drawer

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatDelegate
import app.audio.getPreferences
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import testing.AppRule
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.io.IOException

/** Records the events Firebase Analytics is asked to log (the real class does the rest). */
@Implements(FirebaseAnalytics::class)
class LoggedEvents {
    /**
     * Replaces the real logEvent. Each call adds "name:value", for example
     * "screen_view:fav_route".
     */
    @Implementation
    fun logEvent(name: String, params: Bundle?) {
        // SCREEN_CLASS is used when present, otherwise CONTENT_TYPE. With neither set, or with no
        // bundle, the string "null" is appended.
        events += name + ":" + (params?.getString(FirebaseAnalytics.Param.SCREEN_CLASS) ?: params?.getString(FirebaseAnalytics.Param.CONTENT_TYPE))
    }

    companion object { val events = mutableListOf<String>() }
}

/** The drawer's actions, the consent dialog and usage reporting. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [LoggedEvents::class])
class DrawerActionsTest {
    @get:Rule
    val app = AppRule()

    /**
     * A getter, so the preferences come from whichever activity is current after a recreate.
     */
    private val prefs get() = app.activity.getPreferences()

    @Before
    fun clearEvents() = LoggedEvents.events.clear()

    /** The open drawer's background, drawn by the themed scaffold: dark or not. */
    private fun drawerIsDark(): Boolean {
        // Opens the drawer on the activity's own scope; the screenshot taken next is expected to
        // show it open.
        app.activity.scope.launch { app.activity.drawer.drawerState.open() }
        val bmp = app.bitmap()
        // Samples a pixel two pixels in from the bottom left corner and counts a red value below
        // 0x80 (128) as dark.
        return android.graphics.Color.red(bmp.getPixel(2, bmp.height - 2)) < 0x80
    }

    @Test
    fun drawerActions() {
        app.tapDrawer("Dark mode")
        app.tapDialog("Dark")
        app.tapDialog("OK")
        // Choosing Dark and OK stores 1.
        assertEquals(1, prefs.getInt("app_dark_theme", -1))
        assertTrue(drawerIsDark())
        // A restart: a new model reads the stored choice.
        app.activity.viewModelStore.clear()
        app.compose.activityRule.scenario.recreate()
        assertEquals(1, app.activity.model.themeMode)
        assertTrue(drawerIsDark())
        app.tapDrawer("Dark mode")
        app.tapDialog("Light")
        app.tapDialog("Cancel")
        // Cancel keeps the earlier choice: Light is neither stored nor applied.
        assertEquals(1, prefs.getInt("app_dark_theme", -1))
        assertEquals(1, app.activity.model.themeMode)

        val started = shadowOf(RuntimeEnvironment.getApplication())
        // Clearing pending starts makes nextStartedActivity return the share chooser rather than
        // an earlier start.
        started.clearNextStartedActivities()  // the permission request at start
        app.tapDrawer("Share app")
        val chooser = started.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual ACTION_SEND intent as its EXTRA_INTENT.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals("https://play.google.com/store/apps/details?id=com.mellaren.musicplayer", share.getStringExtra(Intent.EXTRA_TEXT))
        app.tapDrawer("Privacy policy")
        val view = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://policy.example/mm-privacy-policy", view.dataString)
    }

    @Test
    fun consentAndReporting() {
        val reached = mutableListOf<URI>()
        val default = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            // Synchronized because select may be called from any thread that opens a connection.
            // NO_PROXY lets the connection go ahead directly, so only the attempt is recorded.
            override fun select(uri: URI): List<Proxy> = synchronized(reached) { reached += uri; listOf(Proxy.NO_PROXY) }
            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        })
        try {
            // Refuse both and save: stored, and Analytics and Crashlytics are told.
            app.tapDrawer("User data consent")
            // Each tap toggles one setting off, as the two false values read back below expect.
            app.tapDialog("Crash reporting")
            app.tapDialog("Usage analytics")
            app.tapDialog("Save")
            assertFalse(prefs.getBoolean("key_analytics_enabled", true))
            assertFalse(prefs.getBoolean("key_crash_reporting_enabled", true))
            // With analytics refused, opening a screen must log nothing.
            app.activity.showMessage("pl_route")
            app.idle()
            assertEquals(listOf<String>(), LoggedEvents.events)

            // Allow analytics: the next screen opened is reported, and so is an app update.
            app.tapDrawer("User data consent")
            app.tapDialog("Usage analytics")
            app.tapDialog("Save")
            assertTrue(prefs.getBoolean("key_analytics_enabled", false))
            app.activity.showMessage("fav_route")
            app.idle()
            // A package replaced broadcast is reported as the "App Update" content selection.
            app.activity.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
            app.idle()
            assertEquals(listOf("screen_view:fav_route", "select_content:App Update"), LoggedEvents.events)
            // The half second gives background work time to try a connection before the list of
            // reached URIs is checked.
            Thread.sleep(500)
            assertEquals(listOf<URI>(), synchronized(reached) { reached.toList() })
        } finally {
            // Restores the process-wide selector so that later tests are unaffected.
            ProxySelector.setDefault(default)
        }
    }

    @Test
    fun themeModes() {
        // 0 light and 1 dark whatever the system says; 2 follows the system.
        var night = false
        // Each triple is (stored mode, system setting, expected dark). The two notnight cases come
        // first because the switch to night is made only once and never undone.
        for ((mode, system, dark) in listOf(Triple(2, "notnight", false), Triple(1, "notnight", true),
                Triple(2, "night", true), Triple(0, "night", false))) {
            if (system == "night" && !night) {
                night = true
                // The qualifier changes the system setting, and the recreate applies it to the
                // running screen.
                RuntimeEnvironment.setQualifiers("+night")
                app.compose.activityRule.scenario.recreate()
            }
            app.activity.model.themeMode = mode
            assertEquals("mode $mode, system $system", dark, drawerIsDark())
            // The next start applies the same choice to the AppCompat screens.
            prefs.edit().putInt("app_dark_theme", mode).commit()
            // Runs the application start again so that it reads the mode just committed. The list
            // is indexed by mode: 0 gives NO, 1 YES and 2 FOLLOW_SYSTEM.
            app.activity.application.onCreate()
            assertEquals(listOf(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES,
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)[mode], AppCompatDelegate.getDefaultNightMode())
        }
    }

    @Test
    fun reportingOffByDefault() {
        // A fresh install has no stored consent, yet neither the screen view nor the update below
        // may be logged.
        assertFalse(prefs.contains("key_analytics_enabled"))
        app.activity.showMessage("fav_route")
        app.idle()
        app.activity.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        app.idle()
        assertEquals(listOf<String>(), LoggedEvents.events)
    }
}
