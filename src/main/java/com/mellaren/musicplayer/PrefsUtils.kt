package com.mellaren.musicplayer

import android.content.Context
import android.content.SharedPreferences
import app.audio.getPreferences

/**
 * The app's preferences: the one private file that app.audio.getPreferences names.
 */
object PrefsUtils {
    /**
     * Every call asks getPreferences again; nothing is cached here.
     */
    fun prefs(context: Context): SharedPreferences = context.getPreferences()
}
