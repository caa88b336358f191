/*
 * Holds the state that the activity's scaffold and every screen share: the current route, the
 * three bar slots, the open dialog, the theme mode, premium and billing details, the media
 * controller and a queue of snackbar events. Screens fill the bar slots through the setters, and
 * the activity's Scaffold reads them back. navigateTo is the one entry point for drawer items: it
 * sets dialog, opens a link, or changes route and tells the listeners. Snackbar events go into an
 * unlimited channel that the activity collects as a flow, so posting one never suspends.
 */
package app.drive

import android.app.Application
import android.content.SharedPreferences
import android.net.Uri
import android.support.v4.media.session.MediaControllerCompat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import app.audio.getPreferences
import app.audio.isPremiumUser
import com.mellaren.musicplayer.R
import com.mellaren.musicplayer.activities.NavigationListener
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * The main screen's model: the route shown, the scaffold's bar slots, the open dialog, the theme
 * mode, premium state and the media controller that the screens share.
 */
class MainModel(val app: Application) : AndroidViewModel(app) {
    /**
     * Read once at construction; themeMode's default and the stored premium flag both go through
     * it.
     */
    val prefs: SharedPreferences = app.getPreferences()
    /**
     * The activity sets this in onCreate and clears it in onDestroy. It is nullable because the
     * view model outlives each activity instance across recreation.
     */
    var host: MainScreenHost? = null

    /**
     * Only navigateTo changes this, through the private setter, and the activity's RouteContent
     * switches on its value.
     */
    var route by mutableStateOf("root_route")
        private set
    /** A drawer action that shows a dialog ("dark_mode", "data_safety", "unlock", "backup_tag", "restore_tag"), or "". */
    var dialog by mutableStateOf("")
    /**
     * Read once, under the key named by the app_dark_mode string; it is 2 when nothing is stored.
     * Later writes to prefs are not picked up unless themeMode is also set here.
     */
    var themeMode by mutableIntStateOf(prefs.getInt(app.getString(R.string.app_dark_mode), 2))

    /**
     * Each slot is held in state, so a screen that replaces it makes the Scaffold that calls
     * topBar recompose. Each slot starts as an empty composable.
     */
    private val topBarState = mutableStateOf<@Composable () -> Unit>({})
    val topBar: @Composable () -> Unit get() = topBarState.value
    private val fabState = mutableStateOf<@Composable () -> Unit>({})
    val fab: @Composable () -> Unit get() = fabState.value
    private val bottomBarState = mutableStateOf<@Composable () -> Unit>({})
    val bottomBar: @Composable () -> Unit get() = bottomBarState.value

    /**
     * Set by the activity's browser connection callback and reset to null on suspension. Because
     * it is state, effects keyed on it, such as the queue screen's callback registration, run
     * again when it changes.
     */
    var mediaController by mutableStateOf<MediaControllerCompat?>(null)

    /**
     * Starts from isPremiumUser and is changed only by codes 0 and 1 in onBillingResult.
     */
    private val premium = mutableStateOf(isPremiumUser(app))
    /**
     * Both flags become true once billing reports a price (codes 3 and 4), even when that price is
     * null.
     */
    var inAppAvailable by mutableStateOf(false)
    var subsAvailable by mutableStateOf(false)
    var inAppPrice by mutableStateOf<String?>(null)
    var subsPrice by mutableStateOf<String?>(null)

    /** The uri that the queue screen adds when it opens. */
    var pendingUri: Uri? = null

    /**
     * trySend on an unlimited channel does not suspend, so events can be posted from any caller.
     * receiveAsFlow hands each event to a single collector, once.
     */
    private val events = Channel<SnackbarEvent>(Channel.UNLIMITED)
    val snackbarEvents = events.receiveAsFlow()

    /**
     * Every listener added is called, in the order it was added, on each route change.
     */
    private val listeners = mutableListOf<NavigationListener>()

    /**
     * Each setter replaces the whole slot, so the last screen to set it wins. For example, the
     * queue screen empties the fab.
     */
    fun setTopBar(content: @Composable () -> Unit) { topBarState.value = content }
    fun setFab(content: @Composable () -> Unit) { fabState.value = content }
    fun setBottomBar(content: @Composable () -> Unit) { bottomBarState.value = content }

    /**
     * The mediaController property already produces a JVM getter named getMediaController().
     * Without the rename, the two declarations would clash.
     */
    @JvmName("currentMediaController")
    fun getMediaController() = mediaController

    fun isPremium() = premium.value

    fun addListener(listener: NavigationListener) { listeners.add(listener) }

    /**
     * trySend's result is not checked.
     */
    fun showSnackbar(event: SnackbarEvent) { events.trySend(event) }

    /**
     * Queues the event at once, the same as showSnackbar. Nothing is held back for later.
     */
    fun setPendingAction(event: SnackbarEvent) = showSnackbar(event)

    /**
     * Only stores the uri, replacing any uri not yet taken. The queue screen takes it and clears
     * it once its list has loaded.
     */
    fun addUri(uri: Uri) {
        pendingUri = uri
    }

    /**
     * Billing's answers: 0 not owned, 1 owned, 2 a message, 3 the in-app price, 4 the subscription price.
     */
    fun onBillingResult(code: Int, value: String?) {
        // Codes outside 0–4 are ignored. Example: code 1 sets premium to true and writes
        // premium_key=true with apply, which saves asynchronously. Code 2 with a null value shows
        // nothing.
        when (code) {
            0, 1 -> {
                premium.value = code == 1
                prefs.edit().putBoolean("premium_key", code == 1).apply()
            }
            2 -> value?.let { showSnackbar(SnackbarEvent.Plain(it)) }
            3 -> { inAppAvailable = true; inAppPrice = value }
            4 -> { subsAvailable = true; subsPrice = value }
        }
    }

    /** Shows a route, opens a drawer action's dialog, or runs a drawer action. */
    fun navigateTo(route: String) {
        // The listed action names never change route. Every other string, even an unknown one,
        // becomes the route, and RouteContent draws nothing for unknown routes. Example: "privacy"
        // opens a link and leaves the route as it is; "queue_route" sets the route and notifies
        // the listeners.
        when (route) {
            "dark_mode", "data_safety", "unlock", "backup_tag", "restore_tag" -> dialog = route
            "share_app" -> shareApp(app.getString(R.string.app_name), app.getString(R.string.store_link_url))
            "store_link" -> openUrl(app.getString(R.string.store_link_url))
            "faqs_app" -> openUrl(app.getString(R.string.faqs_url))
            "privacy" -> openUrl(app.getString(R.string.privacy_url))
            "website" -> openUrl(app.getString(R.string.website_url))
            "signal_app" -> openUrl(app.getString(R.string.signal_app_url))
            "storage_app" -> openUrl(app.getString(R.string.storage_app_url))
            "gps_app" -> openUrl(app.getString(R.string.gps_app_url))
            "more_apps" -> openUrl(app.getString(R.string.more_apps_url))
            else -> {
                // The route is set before the listeners run, so they already see the new value.
                this.route = route
                listeners.forEach { it.onNavigate(route) }
            }
        }
    }
}
