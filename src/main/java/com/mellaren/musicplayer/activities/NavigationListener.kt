package com.mellaren.musicplayer.activities

/** Hears each route that the main model shows. */
fun interface NavigationListener {
    /**
     * A fun interface, so a Kotlin lambda can be passed wherever a listener is expected.
     */
    fun onNavigate(route: String)
}
