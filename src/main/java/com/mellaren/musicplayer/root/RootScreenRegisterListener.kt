/*
 * Works as a suspending function of a coroutine scope: invoking it hands the stored listener to
 * the activity model's addListener, reading the model only at call time.
 */
package com.mellaren.musicplayer.root

import com.mellaren.musicplayer.activities.MainActivity
import com.mellaren.musicplayer.activities.NavigationListener
import kotlinx.coroutines.CoroutineScope

/**
 * Registers the navigation listener with the activity's navigation.
 */
internal class RootScreenRegisterListener(
    private val activity: MainActivity,
    private val listener: NavigationListener
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Calling invoke twice passes the same listener to addListener twice, since nothing here
        // checks whether it was already added.
        activity.model.addListener(listener)
    }
}
