/*
 * Shows a full-width modal dialog that offers an ad-supported option and, when the host's model
 * says they are available, a subscription and a one-time purchase, then reports the user's pick
 * through onDismissDlg as an integer code. showAdOptionsDialog reads the availability flags and
 * price strings from host.model and hands them to showAdOptionsContent, which keeps three mutually
 * exclusive selection flags in remembered state. OK maps the selection to 2 for the one-time
 * purchase, 1 for the subscription or 0 for the ad-supported option, while 3 means closed without
 * a choice. Nothing here hides the dialog, so it stays shown until the caller stops composing it.
 */
package app.addtoplaylist

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Checkbox
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.drive.MainScreenHost
import app.ui.components.resolveTint as dialogBackground
import app.ui.components.menuItemColors as dialogButtonColors
import app.ui.components.getReadableTextSize as normalFontSize
import app.ui.components.resolveSubtleText
import app.ui.components.getSmallTextSize as smallFontSize
import com.mellaren.musicplayer.R

/**
 * Reads the two availability flags and the two prices from host.model on each recomposition and
 * passes them, with choiceRequired and the callback, to the content composable.
 */
@Composable
fun showAdOptionsDialog(host: MainScreenHost, choiceRequired: Boolean, onDismissDlg: (Int) -> Unit) {

    // Dismissing by back press or an outside tap reports code 3 only while choiceRequired is
    // false, so the dialog can't be closed that way while it is set.
    val closeDialog = { if (!choiceRequired) onDismissDlg(3) }

    // With usePlatformDefaultWidth set to false, the Surface's fillMaxWidth spans the whole window
    // rather than the platform's narrower default dialog width.
    Dialog(
    onDismissRequest = {closeDialog()},
    properties = DialogProperties(usePlatformDefaultWidth = false),
) {
        showAdOptionsContent(host.model.subsAvailable,host.model.inAppAvailable,host.model.inAppPrice, host.model.subsPrice,choiceRequired, onDismissDlg)
    }

}

/**
 * The selection state lives in remember here, so it starts with nothing selected each time the
 * dialog enters composition and is lost when it leaves.
 */
@Composable
private fun showAdOptionsContent(
    subsAvailable: Boolean,
    inAppAvailable: Boolean,
    inAppPrice: String?,
    subsPrice: String?,
    choiceRequired: Boolean,
    onDismissDlg: (Int) -> Unit
) {

    // At most one of adFree, subs and inApp is true, because every row's click handler clears the
    // other two. Clicking the row that is already selected toggles it off and leaves none
    // selected, which disables OK.
    var adFree by remember {
        mutableStateOf(false)
    }

    var subs by remember {
        mutableStateOf(false)
    }

    var inApp by remember {
        mutableStateOf(false)
    }

    val context = LocalContext.current
    // p2 sets the outer padding, the padding of each option row and the gap after each checkbox,
    // while p1 only sets the end padding of the price texts.
    val p1 = dimensionResource(id = R.dimen.pad1)
    val p2 = dimensionResource(id = R.dimen.pad2)


    Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colors.dialogBackground()) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Scrollable options area; the button row below stays visible
            Column(modifier = Modifier
                .fillMaxWidth()
                .weight(1f, false)
                .padding(p2)
                .verticalScroll(rememberScrollState())) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center){
                    Image(painter = painterResource(id = R.mipmap.ic_launcher_foreground), contentDescription = "", modifier = Modifier.size(72.dp))
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center){
                    Text(text = stringResource(R.string.app_name), fontSize = normalFontSize())
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center){
                    Text(text = stringResource(R.string.adfree_options), color = MaterialTheme.colors.resolveSubtleText(), fontSize = normalFontSize())
                }
                // The whole block, including its note, is the click target, and it does the
                // toggling for the checkbox inside it.
                Column(modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        adFree = !adFree
                        subs = false
                        inApp = false
                    }
                    .padding(p2)){
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically){
                        // With onCheckedChange set to null the checkbox only shows state and takes
                        // no clicks of its own, so taps fall through to the enclosing clickable
                        // column.
                        Checkbox(checked = adFree, onCheckedChange = null)
                        Text(text = stringResource(R.string.free), modifier = Modifier.padding(start = p2), fontSize = normalFontSize())
                    }

                    Text(text = stringResource(R.string.note_ads), color = MaterialTheme.colors.resolveSubtleText(), fontSize = smallFontSize())
                }


                // When subsAvailable is false this row is never composed, so subs stays false and
                // OK can never send code 1. The inApp row below works the same way for code 2.
                if (subsAvailable) {

                    Column(modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            subs = !subs
                            adFree = false
                            inApp = false
                        }
                        .padding(p2)){
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically){
                            Checkbox(checked = subs, onCheckedChange = null)
                            Text(text = stringResource(R.string.subs_title), modifier = Modifier.padding(start = p2), fontSize = normalFontSize())
                            // A null price shows as empty text. fillMaxWidth together with
                            // TextAlign.End makes the price take the rest of the row after the
                            // title and sit against its end edge.
                            Text(text = subsPrice ?: "", modifier = Modifier.fillMaxWidth().padding(end = p1), color = MaterialTheme.colors.resolveSubtleText(), fontSize = smallFontSize(), textAlign = TextAlign.End)
                        }

                        Text(text = stringResource(R.string.note_subs), color = MaterialTheme.colors.resolveSubtleText(), fontSize = smallFontSize())
                    }

                }

                if (inAppAvailable) {

                    Column(modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            inApp = !inApp
                            adFree = false
                            subs = false
                        }
                        .padding(p2)){
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically){
                            Checkbox(checked = inApp, onCheckedChange = null)
                            Text(text = stringResource(R.string.inapp_title), modifier = Modifier.padding(start = p2), fontSize = normalFontSize())
                            // Same layout as the subscription price: a null inAppPrice gives empty
                            // text, pushed to the end of the row.
                            Text(text = inAppPrice ?: "", modifier = Modifier.fillMaxWidth().padding(end = p1), color = MaterialTheme.colors.resolveSubtleText(), fontSize = smallFontSize(), textAlign = TextAlign.End)
                        }

                        Text(text = stringResource(R.string.note_inapp), color = MaterialTheme.colors.resolveSubtleText(), fontSize = smallFontSize())
                    }
                }

                // Separates the purchase options from the message below it.
                Divider(modifier = Modifier.padding(vertical = p2))

                Text(text = stringResource(R.string.dev_msg), color = MaterialTheme.colors.resolveSubtleText(), fontSize = smallFontSize())

                // Leaves 20dp of space at the bottom of the scrollable area, above the button row.
                Spacer(modifier = Modifier.size(20.dp))
            }

            Row(modifier = Modifier
                .fillMaxWidth()
                .padding(p2), horizontalArrangement = Arrangement.End){
                // Same code 3 as the dismiss path, and likewise disabled while choiceRequired is
                // true.
                TextButton(onClick = { onDismissDlg(3) },
                    enabled = !choiceRequired,
                    colors = dialogButtonColors()) {
                    Text(text = stringResource(R.string.cancel))
                }

                // The checks run as inApp, then subs, then a fallback to 0. Because OK is enabled
                // only while one flag is true, the fallback is reached only when adFree is set.
                // For example, tapping the subscription row sets subs to true and clears the
                // others, so OK sends 1.
                TextButton(onClick = {
                    if (inApp) onDismissDlg(2) else if (subs) onDismissDlg(1) else onDismissDlg(0)
                }, modifier = Modifier.padding(start = p2), enabled = (adFree || subs || inApp), colors = dialogButtonColors()) {
                    Text(text = stringResource(R.string.ok))
                }
            }

        }
    }
    }
