/*
 * Shows an in-app browser in which a long press on a link to an audio file checks that the link
 * answers and, if it does, adds it to the player's queue. WebLinkScreenContent hosts a WebView
 * through AndroidView and gives it a long-press listener. The listener reads the WebView's
 * hit-test result and launches a coroutine on the host's scope, which calls checkSite on the IO
 * dispatcher. The webView and linkCheck fields carry state between that listener, the back handler
 * and the disposal effect. WebLinkScreenEffects puts WeblinksBar in the top bar, empties the
 * bottom bar and cancels a running check when the screen leaves composition.
 */
package app.weblink

import app.ui.components.BackHandler
import app.ui.components.resolveAccent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.mellaren.musicplayer.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.audio.isSupportedAudioExtension
import app.audio.logScreenView
import app.drive.MainScreenHost
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

/**
 * Keeps the WebView and the running job in plain fields rather than in Compose state, so setting
 * them never triggers a recomposition.
 */
class WebLinkScreen {
    /**
     * Set in AndroidView's update block and read by the long-press listener and the back handler;
     * it stays null until update first runs.
     */
    private var webView: WebView? = null
    // The running link check: a field, so later long presses and leaving the screen see the current job.
    private var linkCheck: Job? = null

    // True when the link answers with HTTP 200.
    private suspend fun checkSite(url: String): Boolean = withContext(Dispatchers.IO) {
        // Declared outside the try so that finally can disconnect whatever was opened, even when
        // connect or responseCode throws.
        var conn: HttpURLConnection? = null
        try {
            // The safe cast gives null for a non-HTTP URL, so responseCode is null, the comparison
            // is false, and nothing is connected.
            conn = URL(url).openConnection() as? HttpURLConnection
            conn?.connect()
            // Only exactly 200 counts: a 206 or 404 answer gives false just as an exception does.
            conn?.responseCode == HttpURLConnection.HTTP_OK
        } catch (e: SocketTimeoutException) {
            false
        } catch (e: IOException) {
            false
        } finally {
            conn?.disconnect()
        }
    }

    @Composable
    fun WebLinkScreenContent(host: MainScreenHost?, paddingValues: PaddingValues) {
        // Without a host there is nothing to queue into, so nothing is drawn.
        host ?: return
        val ctx = LocalContext.current
        // The check coroutine writes this state, which makes the indicator below appear and
        // disappear.
        val showProgress = remember { mutableStateOf(false) }
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxWidth()) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFFFF9C4))
                ) {
                    Text(
                        text = stringResource(R.string.long_press_music),
                        modifier = Modifier.padding(5.dp),
                        color = Color.Black,
                        fontSize = 12.sp,
                        fontStyle = FontStyle.Italic
                    )
                }
                // factory builds the WebView once, while update can run again and replaces the
                // client and listener each time.
                AndroidView(
                    factory = { context -> WebView(context) },
                    update = { wv ->
                        webView = wv
                        wv.webViewClient = object : WebViewClient() {
                            // Returning false lets the WebView load each tapped link itself.
                            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                return false
                            }
                        }
                        wv.setOnLongClickListener {
                            host.activity.unregisterForContextMenu(webView)
                            val hitResult = webView?.hitTestResult
                            // Only link anchors are handled, and for them extra holds the link's
                            // URL. Other hit types fall through to return true with nothing done.
                            if (hitResult?.type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                                hitResult.extra?.also { hitUrl ->
                                    // The extension is taken from the path, so a query or
                                    // fragment is left out.
                                    val ext = Uri.parse(hitUrl).path.orEmpty().substringAfterLast(".")
                                    if (isSupportedAudioExtension(ext)) {
                                        // A long press made while a check is still running is
                                        // ignored, so only one link is checked at a time.
                                        if (linkCheck?.isActive != true)
                                            linkCheck = host.scope.launch {
                                                try {
                                                    showProgress.value = true
                                                    // This suspends while checkSite runs on the IO
                                                    // dispatcher, so the request does not block the main
                                                    // thread.
                                                    if (checkSite(hitUrl)) {
                                                        host.model.addUri(Uri.parse(hitUrl))
                                                        host.showMessage("queue_route")
                                                    } else {
                                                        val m = ctx.getString(R.string.error)
                                                        Toast.makeText(ctx, m, Toast.LENGTH_SHORT).show()
                                                    }
                                                } finally {
                                                    // Runs on success, failure and cancellation alike,
                                                    // so the indicator never stays visible.
                                                    showProgress.value = false
                                                }
                                            }
                                    } else {
                                        val m = ctx.getString(R.string.not_music_file)
                                        Toast.makeText(ctx, m, Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                            // Returning true consumes every long press, whether or not it was
                            // acted on.
                            true
                        }
                        // update runs again on recomposition: the start page is loaded only once,
                        // so the page being browsed stays.
                        if (wv.url == null) wv.loadUrl("https://www.google.com")
                    }
                )
            }
            if (showProgress.value)
                LinearProgressIndicator(
                    Modifier
                        .align(Alignment.Center)
                        .width(72.dp)
                )
            // The value passed here can be stale, but onDispose reads the field itself, so it
            // cancels whichever job is running at disposal.
            WebLinkScreenEffects(host, linkCheck)
        }
    }

    @Composable
    private fun WebLinkScreenEffects(host: MainScreenHost, linkCheck: Job?) {
        val ctx = LocalContext.current
        BackHandler(true) {
            // Back steps through the WebView's history first. Only when there is none, or no
            // WebView yet, does it send the host to the queue.
            webView?.takeIf { it.canGoBack() }?.goBack() ?: host.showMessage("queue_route")
        }
        // Keyed on a constant, so the bars are set and the view is logged once on entering
        // composition, and the check is cancelled on leaving.
        DisposableEffect(true) {
            host.model.setTopBar { WeblinksBar(host) }
            host.model.setBottomBar { }
            logScreenView(ctx, "weblink_route")
            onDispose { this@WebLinkScreen.linkCheck?.cancel() }
        }
    }

    @Composable
    fun WeblinksBar(host: MainScreenHost) {
        // The menu button launches a coroutine because opening the drawer suspends while it
        // animates.
        TopAppBar(
            backgroundColor = MaterialTheme.colors.resolveAccent(),
            title = { Text(text = stringResource(R.string.app_name)) },
            navigationIcon = {
                IconButton(onClick = { host.scope.launch { host.drawer.drawerState.open() } }) {
                    Icon(Icons.Filled.Menu, contentDescription = null)
                }
            },
            actions = { }
        )
    }
}
