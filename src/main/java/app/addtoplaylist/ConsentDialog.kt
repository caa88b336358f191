/*
 * Shows a full-width consent dialog that explains permissions and lets the user switch crash
 * reporting and analytics on or off. ConsentDialog wraps ConsentScreen in a Dialog. It passes a
 * privacy-policy callback that opens a web page through the host activity, and it passes the
 * dismiss callback straight through. ConsentScreen starts its two toggles from stored preferences,
 * which default to true. Only Save writes both flags back, applies them to Firebase Analytics and
 * Crashlytics, and then dismisses. Dismissing the dialog any other way changes neither the
 * preferences nor the SDK settings.
 */
package app.addtoplaylist

import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import app.audio.getPreferences
import app.ui.components.resolveTint as cardBackground
import app.ui.components.menuItemColors as dialogButtonColors
import app.ui.components.getMediumTextSize as mediumTextSize
import app.ui.components.resolveSubtleText
import app.ui.components.getSmallTextSize as smallTextSize
import app.drive.MainScreenHost

import com.mellaren.musicplayer.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ConsentDialog(host: MainScreenHost?, onDismissDlg: () -> Unit) {

  // With no host there is no activity to open the policy page from, so nothing is shown and
  // onDismissDlg is never called.
  if (host == null) return

  // Setting usePlatformDefaultWidth to false lets the Surface's fillMaxWidth reach the screen
  // edges instead of the platform's narrower dialog width.
  androidx.compose.ui.window.Dialog(onDismissRequest = onDismissDlg,
    DialogProperties(usePlatformDefaultWidth = false)
  ) {
    ConsentScreen({
      val intent = Intent(Intent.ACTION_VIEW)
      intent.data = Uri.parse("https://policy.example/mm-privacy-policy")
      // startActivity throws when no installed app can handle the view intent. The exception is
      // only printed, so the dialog stays open and the toggles keep their values.
      try {
        host.activity.startActivity(intent)
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }, onDismissDlg)
  }
}

/**
 * Gets both actions as callbacks and holds no reference to the host, so it can be shown anywhere.
 * onDismiss runs only from the Save button.
 */
@Composable
internal fun ConsentScreen(onPrivacyPolicy: () -> Unit, onDismiss: () -> Unit) {
  Surface(
    Modifier.fillMaxWidth(), color = MaterialTheme.colors.cardBackground()
  ) {
    val pad1 = dimensionResource(R.dimen.pad1)
    val pad2 = dimensionResource(R.dimen.pad2)
    val context = LocalContext.current
    val prefs = context.getPreferences()
    // remember keeps the user's choice across recompositions. The stored value is read only on
    // first composition, so the toggles are not reset while the dialog is open. A key that was
    // never written starts the switch as on.
    var crashReportingEnabled by remember {
      mutableStateOf(prefs.getBoolean("key_crash_reporting_enabled", true))
    }
    var analyticsEnabled by remember {
      mutableStateOf(prefs.getBoolean("key_analytics_enabled", true))
    }
    Column(modifier = Modifier.padding(pad2).fillMaxWidth()) {
      // Scrollable part; it does not fill, so the buttons below stay visible
      Column(
        modifier = Modifier
          .fillMaxWidth()
          .weight(1f, fill = false)
          .verticalScroll(rememberScrollState())
      ) {
        Row(modifier = Modifier.fillMaxWidth()) {
          Image(
            painterResource(R.mipmap.ic_launcher_foreground), "", Modifier.size(72.dp)
          )
        }
        Row(modifier = Modifier.fillMaxWidth()) {
          Text(text = stringResource(R.string.app_name), fontSize = mediumTextSize())
        }
        Row(modifier = Modifier.fillMaxWidth()) {
          Text(
            text = stringResource(R.string.user_data_consent),
            fontSize = mediumTextSize(),
            color = MaterialTheme.colors.resolveSubtleText()
          )
        }
        Column(modifier = Modifier.padding(pad2).fillMaxWidth()) {
          Text(
            text = stringResource(R.string.permissions),
            fontSize = mediumTextSize(),
            color = MaterialTheme.colors.onSurface
          )
          // One Text is built from four styled spans. Each permission group gets a medium-size
          // heading and then a small-size body. Newlines between the spans put each one on its own
          // line.
          Text(buildAnnotatedString {
            // A default ParagraphStyle changes nothing, and its crossinline block can't read composables.
            run {
              withStyle(
                SpanStyle(
                  fontSize = mediumTextSize(), color = MaterialTheme.colors.resolveSubtleText()
                )
              ) {
                append("Storage permissions")
              }
              append("\n")
              withStyle(
                SpanStyle(
                  fontSize = smallTextSize(), color = MaterialTheme.colors.resolveSubtleText()
                )
              ) {
                // stringResource is a composable, and it can be called here only because the
                // withStyle and run blocks are inlined into the composable caller.
                append(stringResource(R.string.permission_safety1))
              }
              append("\n")
              withStyle(
                SpanStyle(
                  fontSize = mediumTextSize(), color = MaterialTheme.colors.resolveSubtleText()
                )
              ) {
                append("Audio permissions")
              }
              append("\n")
              withStyle(
                SpanStyle(
                  fontSize = smallTextSize(), color = MaterialTheme.colors.resolveSubtleText()
                )
              ) {
                append(stringResource(R.string.permission_safety2))
              }
            }
          })
        }
        // Tapping anywhere on the row toggles the switch
        Row(
          modifier = Modifier
            .padding(pad1)
            .fillMaxWidth()
            .clickable { crashReportingEnabled = !crashReportingEnabled },
          horizontalArrangement = Arrangement.End,
          verticalAlignment = Alignment.CenterVertically
        ) {
          // weight(1f) gives the labels all the width left after the switch, which pushes the
          // switch to the row's end.
          Column(modifier = Modifier.weight(1f).padding(pad1)) {
            Text(
              text = stringResource(R.string.crash_reporting),
              fontSize = mediumTextSize(),
              color = MaterialTheme.colors.onSurface
            )
            Text(
              text = stringResource(R.string.crash_reporting_desc),
              fontSize = smallTextSize(),
              color = MaterialTheme.colors.resolveSubtleText()
            )
          }
          // A null onCheckedChange makes the switch display-only with no click handling of its
          // own. A tap on it falls through to the row's clickable, which is the single place the
          // state flips.
          Switch(checked = crashReportingEnabled, onCheckedChange = null)
        }
        Row(
          modifier = Modifier
            .padding(pad1)
            .fillMaxWidth()
            .clickable { analyticsEnabled = !analyticsEnabled },
          horizontalArrangement = Arrangement.End,
          verticalAlignment = Alignment.CenterVertically
        ) {
          Column(modifier = Modifier.weight(1f).padding(pad1)) {
            Text(
              text = stringResource(R.string.diagnostics),
              fontSize = mediumTextSize(),
              color = MaterialTheme.colors.onSurface
            )
            Text(
              text = stringResource(R.string.analytics_desc),
              fontSize = smallTextSize(),
              color = MaterialTheme.colors.resolveSubtleText()
            )
          }
          // Works like the crash-reporting switch: display-only, and flipped only by the row above
          // it.
          Switch(checked = analyticsEnabled, onCheckedChange = null)
        }
      }
      Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
        // Opening the policy neither saves nor dismisses, so the user can come back and finish
        // choosing.
        TextButton(onClick = onPrivacyPolicy, colors = dialogButtonColors()) {
          Text(stringResource(R.string.privacy_policy))
        }
        // Runs in order: both preference flags are saved, then each SDK is given the same values,
        // then the dialog closes. For example, with analytics off and crash reporting on,
        // key_analytics_enabled is stored as false, analytics collection is disabled, Crashlytics
        // collection is enabled, and onDismiss runs. apply() writes asynchronously, so the stored
        // values may land just after the SDK calls.
        TextButton(
          onClick = {
            // Save the consent choices
            prefs
              .edit()
              .putBoolean("key_analytics_enabled", analyticsEnabled)
              .putBoolean("key_crash_reporting_enabled", crashReportingEnabled)
              .apply()
            // Now update the SDKs
            FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(analyticsEnabled)
            FirebaseCrashlytics.getInstance()
              .setCrashlyticsCollectionEnabled(crashReportingEnabled)
            onDismiss()
          },
          modifier = Modifier.padding(start = pad2),
          colors = dialogButtonColors()
        ) {
          // This is the only button that saves. Closing the dialog from outside leaves the earlier
          // choices in force.
          Text(stringResource(R.string.save))
        }
      }
    }
  }
}
