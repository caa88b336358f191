package com.mellaren.musicplayer

/**
 * Told by ConstraintLayoutBehaviour and RelativeLayoutBehaviour how far a snackbar reaches above its
 * resting bottom: negative while one shows, 0 once it is gone.
 */
fun interface ScrollOffsetListener {
    /**
     * A fun interface, so a lambda can be passed wherever a listener is expected.
     */
    fun onScrollOffset(offset: Float)
}
