/*
 * Shows a confirm-or-cancel alert for removing an item. OK runs the removal callback and then
 * closes the dialog. Cancel, or any other dismiss request, only closes it.
 */
package app.addtoplaylist

import androidx.compose.material.AlertDialog
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.TextButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import app.ui.components.resolveTint

/** Asks for confirmation before calling [onRemove]. */
@Composable
fun RemoveDialog(onDismissDlg: () -> Unit, onRemove: () -> Unit) {
    // The same tint colours both the wrapping Surface and the dialog's own background, so the two
    // layers match.
    Surface(color = MaterialTheme.colors.resolveTint()) {
        // Confirming calls onRemove before onDismissDlg. The caller therefore gets the removal
        // request and the close request in that order, without having to close the dialog itself.
        AlertDialog(
            onDismissRequest = onDismissDlg,
            title = {
                Text("Remove")
            },
            text = {
                Text("Remove this item?")
            },
            confirmButton = {
                TextButton(onClick = {
                    onRemove()
                    onDismissDlg()
                }) {
                    Text("OK")
                }
            },
            dismissButton = {
                TextButton(onClick = onDismissDlg) {
                    Text("Cancel")
                }
            },
            backgroundColor = MaterialTheme.colors.resolveTint()
        )
    }
}
