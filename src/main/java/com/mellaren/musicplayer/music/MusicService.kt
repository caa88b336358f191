/*
 * Runs playback as a media browser service. onCreate builds the media session, the Player with its
 * SessionCallback, a wifi lock and the notification channel. Notification buttons are
 * PendingIntents that restart this service with an action string, which onStartCommand maps back
 * to a Player call. updateNotification rebuilds the notification from a content path, a text line
 * and a playback state, and onDestroy undoes what onCreate set up.
 */
package com.mellaren.musicplayer.music

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.app.NotificationCompat.MediaStyle
import com.mellaren.musicplayer.R
import com.mellaren.musicplayer.activities.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import player.ForegroundNotifier
import player.Player
import player.SessionCallback
import java.io.FileNotFoundException

class MusicService : MediaBrowserServiceCompat() {

    private lateinit var appContext: Context

    /**
     * Assigned in onCreate and read by buildNotification for the MediaStyle token, so any access
     * before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var sessionCompat: MediaSessionCompat
    private lateinit var player: Player
    private lateinit var sessionCallback: SessionCallback

    lateinit var noisyReceiver: ForegroundNotifier
    private lateinit var wifiLock: WifiManager.WifiLock

    private lateinit var notificationManager: NotificationManager

    /**
     * Each action Intent pairs with the PendingIntent below it, and its action string must equal
     * the matching case in onStartCommand character for character.
     */
    private lateinit var activityIntent: Intent
    private lateinit var playIntent: Intent
    private lateinit var pauseIntent: Intent
    private lateinit var previousIntent: Intent
    private lateinit var nextIntent: Intent
    private lateinit var stopIntent: Intent

    private lateinit var piActivity: PendingIntent
    private lateinit var piPlay: PendingIntent
    private lateinit var piPause: PendingIntent
    private lateinit var piPrevious: PendingIntent
    private lateinit var piNext: PendingIntent
    private lateinit var piStop: PendingIntent

    /**
     * A client from this app's own package gets mediaRootId and any other client gets emptyRootId;
     * onLoadChildren answers according to which id it is asked for.
     */
    companion object {
        private const val mediaRootId = "media_root_id"
        private const val emptyRootId = "empty_root_id"
    }

    /**
     * onDestroy cancels this job, which also cancels every coroutine launched in serviceScope;
     * that scope runs on the main thread.
     */
    private val serviceJob = Job()
    val serviceScope: CoroutineScope = CoroutineScope(Dispatchers.Main + serviceJob)

    private fun getAlbumArtUri(path: String?): Uri? {
        val artId: Long?
        var uri: Uri? = null
        if (path != null && path.startsWith("content://")) {
            try {
                artId = contentResolver.query(Uri.parse(path), arrayOf("album_id"), null, null, null)?.use {
                    if (it.count > 0 && it.moveToFirst())
                        it.getLong(it.getColumnIndexOrThrow("album_id"))
                    else
                        null
                }
                if (artId != null)
                    uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), artId)
            } catch (e: IllegalArgumentException) {
            } catch (e: SecurityException) {
            }
        }
        return uri
    }

    /**
     * Every caller gets a non-null root and is therefore accepted, but only this app's own package
     * receives a root it can browse.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot {

        return if (packageName == clientPackageName)
            BrowserRoot(mediaRootId, null)
        else
            BrowserRoot(emptyRootId, null)
    }

    /**
     * The empty root answers null instead of a list, while the media root answers an empty list,
     * so even this app browses no items.
     */
    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {

        if (emptyRootId == parentId) {
            result.sendResult(null)
        } else {
            val mediaItems = ArrayList<MediaBrowserCompat.MediaItem>()

            if (mediaRootId == parentId) {
                // no browsable items are offered, the list stays empty
            }
            result.sendResult(mediaItems)
        }
    }

    override fun onCreate() {
        super.onCreate()

        appContext = applicationContext
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        activityIntent = Intent(appContext, MainActivity::class.java).apply {
            action = "com.mellaren.musicplayer.action_activity_open"
        }
        piActivity = PendingIntent.getActivity(appContext, 0, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        playIntent = Intent(appContext, MusicService::class.java).apply {
            action = "com.mellaren.musicplay.action_note_play"
        }
        // All these PendingIntents share request code 0. They stay distinct because Intent
        // equality includes the action, and FLAG_CANCEL_CURRENT replaces any left over from an
        // earlier service instance.
        piPlay = PendingIntent.getService(appContext, 0, playIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        pauseIntent = Intent(appContext, MusicService::class.java).apply {
            action = "com.mellaren.musicplay.action_note_pause"
        }
        piPause = PendingIntent.getService(appContext, 0, pauseIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        previousIntent = Intent(appContext, MusicService::class.java).apply {
            action = "com.mellaren.musicplayer.action_note_previous"
        }
        piPrevious = PendingIntent.getService(appContext, 0, previousIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        nextIntent = Intent(appContext, MusicService::class.java).apply {
            action = "com.mellaren.musicplayer.action_note_next"
        }
        piNext = PendingIntent.getService(appContext, 0, nextIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        stopIntent = Intent(appContext, MusicService::class.java).apply {
            action = "com.mellaren.musicplayer.action_note_stop"
        }
        piStop = PendingIntent.getService(appContext, 0, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Order matters here: the Player must exist before SessionCallback wraps it, the callback
        // must be set before the token is published, and ForegroundNotifier below needs
        // sessionCallback.
        sessionCompat = MediaSessionCompat(applicationContext, "music_queue")
        sessionCompat.also {
            it.isActive = true
            player = Player(this)
            sessionCallback = SessionCallback(player)
            it.setCallback(sessionCallback)
            sessionToken = it.sessionToken
        }

        noisyReceiver = ForegroundNotifier(sessionCallback)

        // The lock is not reference counted, so a single release in onDestroy frees it however
        // many times acquire has run.
        wifiLock = (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "mylock").also {
            it.setReferenceCounted(false)
            it.acquire()
        }
        // Notification channels exist only from API 26. The id must equal the one passed to
        // NotificationCompat.Builder in buildNotification, and lights, vibration and sound are
        // turned off so that notification updates stay silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val id = "mm_channel_1"
            if (notificationManager.getNotificationChannel(id) == null) {
                val name = getString(R.string.app_name)
                NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT).also {
                    it.enableLights(false)
                    it.enableVibration(false)
                    it.setSound(null, null)
                    notificationManager.createNotificationChannel(it)
                }
            }
        }
    }

    /**
     * Notification id 2 matches the one posted by updateNotification, so the notification is
     * removed along with the session.
     */
    override fun onDestroy() {
        serviceJob.cancel()
        player.stop(true)
        sessionCompat.isActive = false
        sessionCompat.release()
        notificationManager.cancel(2)

        // A cancelled PendingIntent can no longer be sent, so these buttons on a lingering
        // notification do nothing afterwards.
        piPrevious.cancel()
        piPlay.cancel()
        piNext.cancel()
        piStop.cancel()
        if (wifiLock.isHeld) wifiLock.release()
    }

    /**
     * Notification buttons arrive here. START_STICKY lets the system restart the service after it
     * is killed, and the null intent of that restart matches no case.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        when (intent?.action) {
            "com.mellaren.musicplay.action_note_pause" -> {
                player.pausePlayback()
            }
            "com.mellaren.musicplayer.action_note_previous" -> {
                player.previous()
            }
            "com.mellaren.musicplayer.action_note_next" -> {
                player.next()
            }
            "com.mellaren.musicplayer.action_note_stop" -> {
                player.stop()
            }
            "com.mellaren.musicplay.action_note_play" -> {
                player.setPlay()
            }
        }
        return Service.START_STICKY
    }

    /**
     * Swiping the app away from recent tasks stops playback.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        player.stop()
    }

    /**
     * titleText serves only as a content path for the album art lookup; the title shown is always
     * the app name, and body becomes the content text. The state picks the buttons: playing shows
     * previous, next and pause, while none, error and paused show exit and play. Any other state,
     * such as buffering, shows no buttons.
     */
    fun buildNotification(titleText: String?, body: String?, state: Int): Notification {

        // album art needs read permission; fall back to the bundled note image
        val albumArt: Bitmap? = getAlbumArtUri(titleText)?.let {
            // A missing file or a refused read yields null here, and the elvis below also covers
            // getAlbumArtUri returning null.
            try {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    MediaStore.Images.Media.getBitmap(contentResolver, it)
                else
                    null
            } catch (e: FileNotFoundException) {
                null
            } catch (e: SecurityException) {
                null
            }
        } ?: BitmapFactory.decodeResource(resources, R.drawable.ic_108_note_art)

        // On API 26 and later the notification is not shown unless this channel id matches the one
        // created in onCreate.
        return NotificationCompat.Builder(this, "mm_channel_1").apply {
            setSmallIcon(R.drawable.ic_24_stat_music)
            setContentTitle(getString(R.string.app_name))
            if (albumArt != null) setLargeIcon(albumArt)
            setStyle(MediaStyle().setMediaSession(sessionCompat.sessionToken))
            setContentIntent(piActivity)
            // Swiping the notification away sends the stop action, and setOngoing(false) is what
            // allows that swipe.
            setDeleteIntent(piStop)
            setOngoing(false)
            setShowWhen(true)
            setContentText(body)
            when (state) {
                PlaybackStateCompat.STATE_PLAYING -> {
                    addAction(R.drawable.ic_24_previous, getString(R.string.prev), piPrevious)
                    addAction(R.drawable.ic_24_next, getString(R.string.next), piNext)
                    addAction(R.drawable.ic_24_pause, getString(R.string.pause), piPause)
                }
                PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.STATE_PAUSED -> {
                    addAction(R.drawable.ic_24_cancel, getString(R.string.exit), piStop)
                    addAction(R.drawable.ic_24_play, getString(R.string.play), piPlay)
                }
                else -> {
                }
            }
        }.build()
    }

    /**
     * Reposting under id 2 replaces the previous notification on each call instead of adding
     * another.
     */
    fun updateNotification(path: String?, event: String?, state: Int) {
        val notification: Notification = buildNotification(path, event, state)
        notificationManager.notify(2, notification)
    }
}
