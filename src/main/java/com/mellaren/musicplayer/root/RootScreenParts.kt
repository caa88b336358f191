/*
 * Compose pieces of the player screen. RootSpec hands the scaffold its bar lambdas, RootTopBar
 * draws a transparent app bar, and PlayerControls lays out the track text, the seek slider and the
 * transport row. PlayerControls reads everything from the PlayerState getters on each composition
 * and keeps no state of its own. Every button and slider change only calls a lambda from the
 * caller, so the caller must update the player state for the screen to change.
 */
package com.mellaren.musicplayer.root

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Slider
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.Stop
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.audio.formatDuration
import app.player.ui.ComposableSingletons
import app.player.ui.RootPlayerState
import app.ui.components.IconToggleItem
import app.ui.components.getMediumTextSize
import com.mellaren.musicplayer.R

/**
 * PlayerControls takes the player under this local name; it is the same type as RootPlayerState.
 */
typealias PlayerState = RootPlayerState

/**
 * The scaffold's bars while the player shows: none, since the player draws its own top bar.
 */
object RootSpec {
    /**
     * Both return a lambda held in ComposableSingletons rather than building one here.
     */
    fun topBar() = ComposableSingletons.placeholderContentLambda
    fun bottomBar() = ComposableSingletons.emptyContentLambda
}

/**
 * The player's top bar: the drawer button, then search, the library menu and the settings menu.
 */
@Composable
fun RootTopBar(
    onNavigationClick: () -> Unit,
    onSearchClick: () -> Unit,
    onRootMenuClick: () -> Unit,
    onMusicMenuClick: () -> Unit
) {
    // The empty title, transparent background and zero elevation let the bar sit over the player's
    // own background with no shadow.
    TopAppBar(
        title = {},
        backgroundColor = Color.Transparent,
        elevation = 0.dp,
        navigationIcon = {
            IconButton(onClick = onNavigationClick) {
                // The menu icon's description is empty, unlike the action items, which each get a
                // string resource.
                Icon(painter = painterResource(R.drawable.ic_24_menu), contentDescription = "", tint = Color.White)
            }
        },
        actions = {
            IconToggleItem(true, R.drawable.ic_40_search, R.string.search_hint, onSearchClick)
            IconToggleItem(true, R.drawable.ic_music, R.string.library, onMusicMenuClick)
            IconToggleItem(true, R.drawable.ic_more_vert, R.string.settings, onRootMenuClick)
        }
    )
}

/**
 * The title, the position, queue place and duration, the seek slider and the transport buttons.
 */
@Composable
fun PlayerControls(
    player: PlayerState,
    onSeekBackward: () -> Unit,
    onSeek: (Float) -> Unit,
    onSeekForward: () -> Unit,
    onStop: () -> Unit,
    onPlay: () -> Unit,
    onNext: () -> Unit,
    onQueueClick: () -> Unit
) {
    // Read once here for the middle count: current 3 and total 10 shows 3/10.
    val info = player.getSongInfo()
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Text(player.getTitle(), color = Color.White, fontSize = getMediumTextSize())
        Row(Modifier.fillMaxWidth()) {
            Text(formatDuration(player.getPosition()), color = Color.White)
            // Weight 1f makes the count take all the width left between the two times, so it sits
            // centered.
            Text("${info.current}/${info.total}", Modifier.weight(1f), color = Color.White, textAlign = TextAlign.Center)
            Text(formatDuration(player.getDuration()), color = Color.White)
        }
        // The range ends at the duration but at least 1, so a duration of 0 gives 0f..1f instead
        // of an empty 0f..0f range. onSeek gets each drag value as a Float.
        Slider(
            value = player.getPosition().toFloat(),
            onValueChange = onSeek,
            valueRange = 0f..player.getDuration().coerceAtLeast(1).toFloat(),
            enabled = player.canPlay()
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            ControlButton(Icons.Filled.FastRewind, R.string.seek_back, onSeekBackward)
            ControlButton(Icons.Filled.Stop, R.string.stop, onStop)
            // Both branches pass onPlay; only the icon and label follow isPlaying, so the caller
            // decides whether a tap pauses or plays.
            if (player.isPlaying()) {
                ControlButton(Icons.Filled.Pause, R.string.pause, onPlay)
            } else {
                ControlButton(Icons.Filled.PlayArrow, R.string.play, onPlay)
            }
            ControlButton(Icons.Filled.SkipNext, R.string.next, onNext)
            ControlButton(Icons.Filled.FastForward, R.string.seek_forward, onSeekForward)
            IconToggleItem(true, R.drawable.ic_24_fab_queue, R.string.queue, onQueueClick)
        }
    }
}

/**
 * Each transport button is a white icon whose content description comes from the label resource.
 */
@Composable
private fun ControlButton(icon: ImageVector, @StringRes label: Int, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(icon, contentDescription = stringResource(label), tint = Color.White)
    }
}
