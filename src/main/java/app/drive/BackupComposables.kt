/*
 * Holds fixed composable lambdas that show string resources as text for the restore and backup
 * controls. The button lambdas take a RowScope receiver, so they can be passed as the content slot
 * of row-based composables such as Material buttons. The label lambdas take no receiver. Both
 * cancel buttons show the same cancel string, so changing that resource changes both.
 */
package app.drive

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.mellaren.musicplayer.R

object BackupComposables {
    val restoreButton: (@Composable RowScope.() -> Unit) = {
        Text(stringResource(R.string.restore))
    }

    val cancelRestoreButton: (@Composable RowScope.() -> Unit) = {
        Text(stringResource(R.string.cancel))
    }

    val gdriveRestoreLabel: (@Composable () -> Unit) = {
        Text(stringResource(R.string.gdrive_restore))
    }

    val removeRestoreLabel: (@Composable () -> Unit) = {
        Text(stringResource(R.string.remove_restore))
    }

    val backupButton: (@Composable RowScope.() -> Unit) = {
        Text(stringResource(R.string.backup))
    }

    val cancelBackupButton: (@Composable RowScope.() -> Unit) = {
        Text(stringResource(R.string.cancel))
    }

    val gdriveBackupLabel: (@Composable () -> Unit) = {
        Text(stringResource(R.string.gdrive_backup))
    }

    val overwriteBackupLabel: (@Composable () -> Unit) = {
        Text(stringResource(R.string.overwrite_backup))
    }
}
