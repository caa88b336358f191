package app.ui.components

import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * CompositionLocal holding the back dispatcher. Reading it without a
 * provided value throws.
 */
val LocalBackDispatcher: ProvidableCompositionLocal<OnBackPressedDispatcher>
        = staticCompositionLocalOf { error("No Back Dispatcher provided") }

/**
 * Intercepts the system back event but executes the given block.
 *
 * @param enabled whether the back event should be aborted and
 * the given block should be executed.
 */
@Composable
fun BackHandler(
    enabled: Boolean,
    onBack: () -> Unit
) {
    // Reading through this state lets the callback, created once, always call the latest onBack
    // passed in by recomposition.
    val currentOnBack by rememberUpdatedState(newValue = onBack)
    // Remembered so the same callback instance is registered and later removed; it starts enabled
    // until the first SideEffect syncs it.
    val backCallback = remember {
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                currentOnBack()
            }
        }
    }
    // Runs after every successful composition, so isEnabled tracks the current enabled value
    // without re-registering.
    SideEffect {
        backCallback.isEnabled = enabled
    }
    val backDispatcher = LocalBackDispatcher.current
    // Keyed on the dispatcher, so a new dispatcher moves the callback to it and leaving
    // composition unregisters it.
    DisposableEffect(backDispatcher) {
        backDispatcher.addCallback(backCallback)
        onDispose {
            backCallback.remove()
        }
    }
}
