package app.addtoplaylist

import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.mellaren.musicplayer.R

/**
 * Title and add icon lambdas kept as values so callers can pass them straight to slot
 * parameters.
 */
internal object PermissionComposables {
    internal val nameTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.pl_name))
    }

    /**
     * The icon is decorative and has an empty content description.
     */
    internal val addIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Add, contentDescription = "")
    }
}
