/*
 * Logs an "App Update" content-select entry with an empty value when the system reports that this
 * app's own package was replaced.
 */
package com.mellaren.musicplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.audio.logContentSelect

class UtilityRx : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent and any other action fall through the when and do nothing.
        when (intent?.action) {
            Intent.ACTION_MY_PACKAGE_REPLACED -> logAppUpdate(context)
        }
    }

    private fun logAppUpdate(context: Context) {
        logContentSelect(context, "App Update", "")
    }
}
