package common

import android.content.Context
import app.audio.getPreferences

/** Records the route a screen shows as the last one shown. */
fun setPreference(context: Context, route: String) {
    context.getPreferences().edit().putString("last_route", route).apply()
}
