package com.mellaren.musicplayer.root

import android.content.Context
import app.player.ui.RootViewModel
import kotlinx.coroutines.CoroutineScope
import util.PrefsHelper

/**
 * Enables the audio graph only when the stored preference is on and the
 * caller allows it.
 */
internal class RootScreenLoadAudioGraph(
    private val context: Context,
    private val audioGraphEnabled: Boolean,
    private val viewModel: RootViewModel
) : suspend (CoroutineScope) -> Unit {

    /**
     * Each run overwrites the view model's audio graph flag with the combined value.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The stored preference defaults to false when absent, so the graph stays off until it is
        // saved as on.
        val granted = PrefsHelper.prefs(context).getBoolean("audio_graph_key", false) && audioGraphEnabled
        viewModel.setAudioGraph(granted)
    }
}
