/*
 * Shared helpers for a music player: permission checks, millisecond duration formatting, sharing
 * one audio URI through a chooser, audio focus calls that branch on API level, and Firebase
 * Analytics events. Preference reads all go through getPreferences, so isPremiumUser and both
 * logging functions read the same private file. The audio focus helpers come as a pair, and the
 * listener or request given to abandonAudioFocus must be the one that requestAudioFocus was given.
 */
package app.audio

import android.Manifest
import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import com.mellaren.musicplayer.R
import com.mellaren.musicplayer.activities.MainActivity
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Locale

fun isApi26OrLater() = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O

/**
 * A missing "premium_key" counts as false.
 */
fun isPremiumUser(context: Context) = context.getPreferences().getBoolean("premium_key", false)

fun hasRecordAudioPermission(context: Context) = ContextCompat.checkSelfPermission(context,
        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

/**
 * Duration is in milliseconds. Hours show from one hour on, e.g. 3725000 gives "01:02:05" and
 * 125000 gives "02:05".
 */
fun formatDuration(duration: Int) = when {
    duration >= 3600000 -> String.format(Locale.US, "%02d:%02d:%02d",
            duration / 3600000, duration / 60000 % 60, duration / 1000 % 60)
    else -> String.format(Locale.US, "%02d:%02d", duration / 60000 % 60, duration / 1000 % 60)
}

fun shareMedia(mainActivity: MainActivity, uriString: String) {
    if (uriString.startsWith("file://")) return
    val uri = Uri.parse(uriString)
    val sendIntent = ShareCompat.IntentBuilder(mainActivity)
        .setType("audio/*")
        .addStream(uri)
        .intent
    // These grant flags let the receiving app read the streamed URI.
    sendIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // If no app can handle the chooser, or the system refuses access, the exception is swallowed
    // and the share fails without notice.
    try {
        mainActivity.startActivity(Intent.createChooser(sendIntent, mainActivity.getString(R.string.share_media)))
    } catch (_: ActivityNotFoundException) {
    } catch (_: SecurityException) {
    }
}

fun Context.getPreferences(): SharedPreferences {
    // This is the file name the platform PreferenceManager uses for its default preferences,
    // opened in private mode.
    return getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE)
}

/**
 * TargetApi only silences lint, because each branch below checks SDK_INT at runtime.
 */
@TargetApi(Build.VERSION_CODES.O)
fun AudioManager.requestAudioFocus(
        focusListener: AudioManager.OnAudioFocusChangeListener,
        streamType: Int,
        durationHint: Int,
        audioFocusRequest: AudioFocusRequest?
): Boolean {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        // On API 26 and later, a null request returns false without calling the system, and the
        // listener, stream type and hint are ignored.
        if (audioFocusRequest == null) return false
        if (requestAudioFocus(audioFocusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return false
        }
    } else {
        // The result is true only for AUDIOFOCUS_REQUEST_GRANTED, so a failed or delayed grant
        // also returns false.
        if (requestAudioFocus(focusListener, streamType, durationHint) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return false
        }
    }
    return true
}

@TargetApi(Build.VERSION_CODES.O)
fun AudioManager.abandonAudioFocus(
        focusListener: AudioManager.OnAudioFocusChangeListener,
        audioFocusRequest: AudioFocusRequest?
) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        // A null request is a no-op on API 26 and later.
        if (audioFocusRequest == null) return
        abandonAudioFocusRequest(audioFocusRequest)
    } else {
        abandonAudioFocus(focusListener)
    }
}

fun logScreenView(context: Context, screenName: String) {
    // Logging is off unless "key_analytics_enabled" is stored as true, and a missing key counts as
    // disabled.
    if (context.getPreferences().getBoolean("key_analytics_enabled", false).not()) return
    val bundle = Bundle()
    bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenName)
    FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
}

fun logContentSelect(context: Context, contentType: String, itemId: String?) {
    if (context.getPreferences().getBoolean("key_analytics_enabled", false).not()) return
    val bundle = Bundle()
    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType)
    // ITEM_ID is added only when an id is given.
    itemId?.let { id ->
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id)
    }
    FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
}

fun hasReadStoragePermission(context: Context) = ContextCompat.checkSelfPermission(context,
        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

/**
 * Both functions compile to a static method taking a Context, so this name prevents a JVM
 * signature clash.
 */
@JvmName("hasReadStoragePermissionExt")
fun Context.hasReadStoragePermission() = hasReadStoragePermission(this)

/**
 * Matching is exact and case-sensitive, with no leading dot, so "MP3" or ".mp3" returns false.
 */
fun isSupportedAudioExtension(extension: String) = when (extension) {
    "ts", "3gp", "aac", "imy", "m4a", "mid", "mkv", "mp3", "mp4", "ogg", "ota", "rtx", "wav", "xmf", "flac", "mxmf", "rtttl" -> true
    else -> false
}
