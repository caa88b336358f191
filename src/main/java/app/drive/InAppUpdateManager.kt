/*
 * Runs the Play Core flexible in-app update flow and turns its stages into snackbar events in
 * MainModel. checkForUpdate fetches update info, and onUpdateInfo posts either an "update
 * available" or a "downloaded" snackbar tagged with a request code. That code comes back into
 * startUpdate: the update code registers the install listener and starts the flexible flow, and
 * the downloaded code completes the install. The listener posts the "downloaded" snackbar when the
 * download finishes, and it detaches itself on any status outside pending, downloading or
 * installing. unregisterListener lets the owner detach it as well.
 */
package app.drive

import android.app.Activity
import android.content.Context
import androidx.compose.material.SnackbarDuration
import com.mellaren.musicplayer.R
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

class InAppUpdateManager(private val appContext: Context, val host: MainScreenHost?, private val mainModel: MainModel) {
    private var appUpdateManager = AppUpdateManagerFactory.create(appContext)
    /**
     * Request codes tag snackbar events so startUpdate can tell a restart-to-install action (1)
     * from a start-update action (0).
     */
    private val downloadedRequestCode = 1
    private var updateRequestCode = 0
    private val installListener = object : InstallStateUpdatedListener {
        // Tracks attachment so register and unregister call appUpdateManager at most once per
        // state change, even when called repeatedly.
        private var registered = false
        override fun onStateUpdate(state: InstallState) {
            when (state.installStatus()) {
                InstallStatus.DOWNLOADED -> {
                    unregister()
                    showUpdateSnackbar(downloadedRequestCode, null)
                }
                // Pending, downloading and installing keep the listener attached; every other status detaches it.
                InstallStatus.PENDING, InstallStatus.DOWNLOADING, InstallStatus.INSTALLING -> {}
                else -> unregister()
            }
        }

        fun register() {
            if (!registered) {
                appUpdateManager.registerListener(this)
            }
            registered = true
        }

        fun unregister() {
            if (registered) {
                appUpdateManager.unregisterListener(this)
            }
            registered = false
        }
    }

    fun unregisterListener() = installListener.unregister()

    /**
     * Returns without starting the flow when appUpdateInfo or the host activity is null; request
     * codes other than the two known ones are ignored.
     */
    fun startUpdate(requestCode: Int, appUpdateInfo: AppUpdateInfo?) {
        when (requestCode) {
            updateRequestCode -> {
                installListener.register()
                // The success value is the activity result code, which handleUpdateResult uses to
                // decide whether to keep listening for install progress.
                appUpdateManager.startUpdateFlow(appUpdateInfo ?: return, host?.activity ?: return, AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE))
                    .addOnSuccessListener { handleUpdateResult(it) }
            }
            downloadedRequestCode -> appUpdateManager.completeUpdate()
        }
    }

    fun checkForUpdate() {
        appUpdateManager.appUpdateInfo.addOnSuccessListener { onUpdateInfo(it) }
    }

    /**
     * Downloaded events get an indefinite snackbar with a restart action and no info. Update
     * events are posted only with non-null info, which travels with the event so startUpdate can
     * receive it back.
     */
    private fun showUpdateSnackbar(requestCode: Int, appUpdateInfo: AppUpdateInfo?) {
        when (requestCode) {
            downloadedRequestCode -> mainModel.setPendingAction(SnackbarEvent.WithAction(appContext.getString(R.string.app_update_downloaded), appContext.getString(R.string.restart), SnackbarDuration.Indefinite, requestCode, appUpdateInfo))
            updateRequestCode -> {
                if (appUpdateInfo != null) {
                    mainModel.setPendingAction(SnackbarEvent.WithAction(appContext.getString(R.string.update_available), appContext.getString(R.string.update), SnackbarDuration.Long, requestCode, appUpdateInfo))
                }
            }
        }
    }

    /**
     * Cancellation or failure detaches the listener because no download will follow; RESULT_OK
     * keeps it waiting for DOWNLOADED, and null or other codes change nothing.
     */
    private fun handleUpdateResult(resultCode: Int?) {
        when (resultCode) {
            Activity.RESULT_OK -> { }
            Activity.RESULT_CANCELED -> installListener.unregister()
            ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> installListener.unregister()
        }
    }

    /**
     * Skips work while the host activity is finishing; with no host, skip is false and the check
     * proceeds. An available flexible update is checked before an already downloaded one, so it
     * wins when both hold.
     */
    private fun onUpdateInfo(appUpdateInfo: AppUpdateInfo?) {
        val skip = host?.activity?.isFinishing ?: false
        if (!skip && appUpdateInfo != null) {
            when {
                appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) -> showUpdateSnackbar(updateRequestCode, appUpdateInfo)
                appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED -> showUpdateSnackbar(downloadedRequestCode, null)
            }
        }
    }
}
