/*
 * Shows an alert dialog asking for audio recording permission, built from the label lambdas in
 * DialogButtonComposables. Confirming requests RECORD_AUDIO through the host's activity and then
 * dismisses; cancelling or an outside dismiss only calls onDismissDlg.
 */
package app.addtoplaylist

import android.Manifest
import androidx.compose.material.AlertDialog
import androidx.compose.material.MaterialTheme
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import app.drive.MainScreenHost
import app.ui.components.resolveTint

@Composable
fun PermissionDialog(host: MainScreenHost?, onDismissDlg: () -> Unit) {
    // A null host draws no dialog, because the confirm action needs host.activity.
    host ?: return
    // The dialog background takes the resolved tint.
    val surface = MaterialTheme.colors.resolveTint()
    AlertDialog(
        onDismissRequest = onDismissDlg,
        confirmButton = {
            TextButton(
                onClick = {
                    host.activity.requestPermission(Manifest.permission.RECORD_AUDIO)
                    onDismissDlg()
                },
                content = DialogButtonComposables.okButton,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismissDlg, content = DialogButtonComposables.cancelButton)
        },
        title = DialogButtonComposables.permissionsTitle,
        text = DialogButtonComposables.audioPermissionText,
        backgroundColor = surface,
    )
}
