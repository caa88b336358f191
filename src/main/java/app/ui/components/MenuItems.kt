/*
 * Builds small Compose menu and action controls: a floating action button, an icon toggle and two
 * kinds of dropdown entries. Each takes its icon or text as an Android resource id and resolves it
 * inside the composable. Colors come from MaterialTheme plus the palette helpers in ThemeColors,
 * so they follow whichever scheme ThemedScaffold installed.
 */
package app.ui.components

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Checkbox
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * A floating action button showing an icon
 */
@Composable
fun FabButton(
    @DrawableRes icon: Int,
    onClick: () -> Unit
) {
    FloatingActionButton(
        onClick = onClick,
        backgroundColor = getHighlightColor()
    ) {
        // A null contentDescription leaves the icon unannounced by accessibility services, and the
        // white tint ignores the theme so it stays readable on the highlight background.
        Icon(
            painter = painterResource(id = icon),
            contentDescription = null,
            tint = Color.White
        )
    }
}

/**
 * An icon button whose tint follows [checked], which also enables it
 */
@Composable
fun IconToggleItem(checked: Boolean, @DrawableRes icon: Int, @StringRes label: Int,
                   onClick: () -> Unit) {
    IconButton(onClick = onClick, enabled = checked) {
        val painter = painterResource(id = icon)
        val desc = stringResource(id = label)
        // An unchecked toggle uses resolveDisabledColor, a fixed translucent white that is the
        // same in light and dark schemes.
        val color = if (checked)
            MaterialTheme.colors.onPrimary
        else
            MaterialTheme.colors.resolveDisabledColor()
        Icon(painter = painter, contentDescription = desc, tint = color)
    }
}

/**
 * A dropdown menu item with a checkbox and a label
 */
@Composable
fun DropdownMenuEntry(enabled: Boolean, checked: Boolean, @StringRes text: Int,
                      onClick: () -> Unit) {
    DropdownMenuItem(
        onClick = onClick,
        enabled = enabled
    ) {
        // With onCheckedChange set to null the checkbox only displays state; taps land on the
        // surrounding DropdownMenuItem and reach onClick.
        Checkbox(
            checked = checked, onCheckedChange = null
        )
        val desc = stringResource(id = text)
        val textSize = getMediumTextSize()
        // Disabled text uses resolveOutline, a low-alpha black or white chosen by isLight, so it
        // fades in both schemes.
        val color = if (enabled) {
            MaterialTheme.colors.onBackground
        } else {
            MaterialTheme.colors.resolveOutline()
        }
        Text(
            text = desc,
            modifier = Modifier.padding(start = 10.dp),
            color = color,
            fontSize = textSize
        )
    }
}

/**
 * A dropdown menu item with a label colored by [enabled]
 */
@Composable
fun DropdownMenuLabel(enabled: Boolean, @StringRes text: Int, onClick: () -> Unit) {
    DropdownMenuItem(
        onClick = onClick,
        enabled = enabled
    ) {
        val desc = stringResource(text)
        val textSize = getMediumTextSize()
        // Uses the same enabled-based coloring as DropdownMenuEntry, but has no checkbox and no
        // start padding.
        val color = if (enabled) {
            MaterialTheme.colors.onBackground
        } else {
            MaterialTheme.colors.resolveOutline()
        }
        Text(text = desc, color = color, fontSize = textSize)
    }
}
