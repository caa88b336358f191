/*
 * Lets the user pick a light, dark or system-following theme in a modal dialog and saves the
 * choice. ThemeContent keeps a pending selection, read from the "app_dark_theme" preference with 2
 * as the default. The radio rows change only that local value. Nothing is stored until OK hands
 * the value to onSelect. ThemeDialog's onSelect writes it to preferences, sets
 * host.model.themeMode and closes. Cancel drops the pending choice.
 */
package app.addtoplaylist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import app.drive.MainScreenHost
import app.audio.getPreferences
import app.ui.components.menuItemColors as dialogButtonColors
import app.ui.components.getReadableTextSize as dialogTextSize
import app.ui.components.resolveTint
import com.mellaren.musicplayer.R

@Composable
fun ThemeDialog(host: MainScreenHost?, onDismissDlg: () -> Unit) {
    // Without a host there is no model to push the mode into, so the dialog renders nothing at
    // all.
    if (host == null) return
    Dialog(onDismissRequest = onDismissDlg) {
        Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colors.resolveTint()) {
            val ctx = LocalContext.current
            // The mode arrives as an int from 0 to 2. apply() stores the preference
            // asynchronously. The model is set directly, so the new theme does not wait for the
            // preference to be read back.
            ThemeContent(onDismissDlg) { mode ->
                ctx.getPreferences().edit().putInt("app_dark_theme", mode).apply()
                host.model.themeMode = mode
                // The dialog closes only after both the preference and the model hold the new
                // mode.
                onDismissDlg()
            }
        }
    }
}

/**
 * Depends only on its two callbacks, not on a host, and reports the choice through onSelect.
 */
@Composable
internal fun ThemeContent(onDismissDlg: () -> Unit, onSelect: (Int) -> Unit) {
    val small = dimensionResource(R.dimen.pad1)
    // pad2 serves both as the column's outer padding and as the gap between Cancel and OK.
    val large = dimensionResource(R.dimen.pad2)
    val ctx = LocalContext.current
    // 0 = light, 1 = dark, 2 = follow the system
    var theme by remember { mutableStateOf(ctx.getPreferences().getInt("app_dark_theme", 2)) }
    // The value is remembered, so a pick survives recomposition. It is read from preferences again
    // whenever the dialog re-enters composition.
    Column(Modifier.padding(large).fillMaxWidth()) {
        // The whole row is clickable and the RadioButton's onClick is null, so tapping the circle
        // or the label goes through this one handler. For example, tapping "Dark" sets theme to 1,
        // and only the second radio is then selected.
        Row(
            modifier = Modifier.padding(5.dp).fillMaxWidth().clickable { theme = 0 },
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(
                selected = theme == 0,
                onClick = null
            )
            Text(
                text = "Light",
                modifier = Modifier.padding(8.dp).weight(1f),
                fontSize = dialogTextSize()
            )
        }
        Row(
            modifier = Modifier.padding(5.dp).fillMaxWidth().clickable { theme = 1 },
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(
                selected = theme == 1,
                onClick = null
            )
            Text(
                text = "Dark",
                modifier = Modifier.padding(8.dp).weight(1f),
                fontSize = dialogTextSize()
            )
        }
        Row(
            modifier = Modifier.padding(5.dp).fillMaxWidth().clickable { theme = 2 },
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(
                selected = theme == 2,
                onClick = null
            )
            Text(
                text = "System Default",
                modifier = Modifier.padding(8.dp).weight(1f),
                fontSize = dialogTextSize()
            )
        }
        // The buttons are aligned to the end edge, with Cancel first and OK after it.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            Button(onClick = onDismissDlg, colors = dialogButtonColors()) { Text(text = "Cancel") }
            // OK sends the pending value. If the stored value was 2 and the user taps "Light" and
            // then OK, onSelect(0) is called.
            Button(
                onClick = { onSelect(theme) },
                modifier = Modifier.padding(start = large),
                colors = dialogButtonColors()
            ) { Text(text = "OK") }
        }
    }
}
