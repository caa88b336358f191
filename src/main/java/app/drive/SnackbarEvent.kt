/*
 * A sealed hierarchy of snackbar events. Some are plain state notices with no data. Others are
 * requests that carry a message, a duration, an action label with a request code and an optional
 * AppUpdateInfo, or a URI string. Because Share extends Link, a check for Link also matches Share.
 */
package app.drive

import androidx.compose.material.SnackbarDuration
import com.google.android.play.core.appupdate.AppUpdateInfo

sealed class SnackbarEvent {

    class Shown: SnackbarEvent()

    class Dismissed: SnackbarEvent()

    class Hidden: SnackbarEvent()

    class Collapsed: SnackbarEvent()

    class Expanded: SnackbarEvent()

    class Pending protected constructor() : SnackbarEvent() {
        /**
         * text and count are mutable and start as null and 0.
         */
        var text: String? = null
        var count = 0
    }

    class Plain(val message: String) : SnackbarEvent()

    class Timed(val message: String, val duration: SnackbarDuration) : SnackbarEvent()

    class WithAction(val message: String, val actionLabel: String,
                     val duration: SnackbarDuration, val requestCode: Int, val updateInfo: AppUpdateInfo?) : SnackbarEvent()

    /**
     * Link is open so that Share can subclass it.
     */
    open class Link(val uriString: String) : SnackbarEvent()

    /** The same as Link: share the track's uri. */
    class Share(uriString: String) : Link(uriString)
}
