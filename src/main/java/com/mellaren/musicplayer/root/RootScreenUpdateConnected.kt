package com.mellaren.musicplayer.root

import android.support.v4.media.session.MediaControllerCompat
import app.player.ui.RootViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Switches the visualizer on only when a controller exists and the
 * connection flag is set.
 */
internal class RootScreenUpdateConnected(
    private val mediaController: MediaControllerCompat?,
    private val connected: Boolean,
    private val viewModel: RootViewModel
) : suspend (CoroutineScope) -> Unit {

    /**
     * Unlike binding, this also sets false, so it can clear a previous connection.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // A null controller forces false even when the connection flag is true.
        val newValue = mediaController != null && connected
        viewModel.setVisualizerEnabled(newValue)
    }
}
