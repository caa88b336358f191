/*
 * Starts Firebase and applies the saved dark-mode choice once, when the app process starts.
 */
package com.mellaren.musicplayer

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import com.google.firebase.FirebaseApp

class MyApplication : Application(){

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        // Set theme mode from prefs at start of app
        val prefs = PrefsUtils.prefs(this)
        // A stored 0 means light and 1 means dark; 2, which is the default when nothing is stored,
        // and any other value follow the system.
        val mode = when (prefs.getInt(getString(R.string.app_dark_mode), 2)) { 0 -> AppCompatDelegate.MODE_NIGHT_NO; 1 -> AppCompatDelegate.MODE_NIGHT_YES; else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM }
        AppCompatDelegate.setDefaultNightMode(mode)
    }
}
