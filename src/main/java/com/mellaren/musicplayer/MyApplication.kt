package com.mellaren.musicplayer

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate

class MyApplication : Application(){

    override fun onCreate() {
        super.onCreate()
        // Set theme mode from prefs at start of app
        val prefs = PrefsUtils.prefs(this)
        // This runs before any activity is created, so the first screen already uses the stored
        // mode. It follows the system mode when nothing is stored.
        val mode = prefs.getInt(getString(R.string.app_dark_mode), AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        AppCompatDelegate.setDefaultNightMode(mode)
    }
}
