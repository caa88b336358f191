/*
 * Lets the user browse in a WebView and pick an audio link by long-pressing it. The link's
 * extension is checked first, then a background request confirms that the URL answers HTTP 200.
 * Only then does the activity finish with RESULT_OK and the URL in an extra. The result starts as
 * RESULT_CANCELED, so leaving without a pick reports a cancel. Only one check runs at a time; it
 * is tracked in job and cancelled on destroy.
 */
package com.mellaren.musicplayer.queue

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.audio.isSupportedAudioExtension
import com.mellaren.musicplayer.R
import databinding.ActivityWebLinkBinding
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WebLinkActivity : AppCompatActivity(), View.OnLongClickListener {

    private lateinit var binding: ActivityWebLinkBinding
    /**
     * Holds the link check that is running. It lets a second long-press be ignored while the check
     * is active, and lets onDestroy cancel it.
     */
    private var job: Job? = null

    /**
     * Runs on the IO dispatcher and returns true only for a 200 response. It returns false for any
     * other code, for non-HTTP URLs where the cast gives null, and on timeouts or I/O errors. The
     * connection is disconnected on every path.
     */
    private suspend fun checkSite(url: String): Boolean {
        return withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                val obj = URL(url)
                connection = obj.openConnection() as? HttpURLConnection
                connection?.connect()
                val responseCode = connection?.responseCode
                return@withContext responseCode == HttpURLConnection.HTTP_OK
            } catch (e: SocketTimeoutException) {
            } catch (e: IOException) {
            } finally {
                connection?.disconnect()
            }
            return@withContext false
        }
    }

    override fun onBackPressed() {
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
        } else
            super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWebLinkBinding.inflate(LayoutInflater.from(this))
        setContentView(binding.root)
        setSupportActionBar(binding.appBar.toolbar)
        supportActionBar?.title = getString(R.string.select_music_link)
        binding.progressBar.visibility = View.GONE
        binding.webView.webViewClient = object : WebViewClient() {
            // Returning false keeps every navigation inside this WebView instead of handing it to
            // another app.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return false
            }
        }
        binding.webView.setOnLongClickListener(this)
        binding.webView.loadUrl("https://www.google.com")
        // Sets the default result, so backing out without choosing a link reports a cancellation.
        setResult(Activity.RESULT_CANCELED, null)
    }

    override fun onDestroy() {
        super.onDestroy()
        job?.cancel()
    }

    override fun onLongClick(view: View?): Boolean {
        unregisterForContextMenu(binding.webView)
        val result = binding.webView.hitTestResult
        when (result.type) {
            // Only long-presses on link anchors are handled; other hit types fall through, and the
            // press is still consumed.
            WebView.HitTestResult.SRC_ANCHOR_TYPE -> {
                val url = result.extra
                url?.let {
                    // Takes the text after the last dot of the path, so a query or fragment is left
                    // out. With no dot, the whole path is checked.
                    val extension = Uri.parse(it).path.orEmpty().substringAfterLast(".")
                    if (isSupportedAudioExtension(extension)) {
                        // Ignores further presses while a check is still running.
                        if (job?.isActive == true)
                            return true
                        binding.progressBar.visibility = View.VISIBLE
                        // Launched on Main, so the progress bar, toast and finish run on the UI
                        // thread after the IO check returns.
                        job = CoroutineScope(Dispatchers.Main).launch {
                            if (checkSite(it)) {
                                val data = Intent().apply {
                                    putExtra(getString(R.string.web_link_url_key), it)
                                }
                                setResult(Activity.RESULT_OK, data)
                                finish()
                            } else {
                                binding.progressBar.visibility = View.GONE
                                Toast.makeText(this@WebLinkActivity, getString(R.string.error), Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.not_music_file), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        // Returning true consumes the long-press, so the WebView's default long-press handling
        // does not run.
        return true
    }
}
