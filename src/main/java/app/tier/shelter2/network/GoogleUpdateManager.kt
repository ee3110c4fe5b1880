/*
 * Checks Google Play for an app update. When an immediate update is available and allowed, or one
 * is already in progress, it starts Play's update flow on the given activity. Otherwise it runs
 * the caller's success callback.
 */
package app.tier.shelter2.network

import android.app.Activity
import app.tier.shelter2.utils.crashtracker.CrashTracker
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

class GoogleUpdateManager(private val activity: Activity, private val crashTracker: CrashTracker) {
    private val manager = AppUpdateManagerFactory.create(activity.applicationContext)

    fun update(actionOnSuccess: () -> Unit, actionOnFailure: () -> Unit) {
        val updateInfo = manager.appUpdateInfo

        updateInfo.addOnSuccessListener {
            // An update that is already in progress is resumed without the allowed-type check, so
            // an interrupted immediate update is continued.
            if ((it.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && it.isUpdateTypeAllowed(
                    AppUpdateType.IMMEDIATE
                )) || it.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {

                // The flow's result comes back to the activity with UPDATE_REQUEST_CODE, and
                // neither callback runs on this path.
                manager.startUpdateFlowForResult(
                    it,
                    AppUpdateType.IMMEDIATE,
                    activity,
                    UPDATE_REQUEST_CODE
                )
            } else {
                actionOnSuccess.invoke()
            }
        }.addOnFailureListener { error ->
            crashTracker.recordException(error)
            // A failure to fetch update info is recorded with the crash tracker and then reported
            // through the failure callback.
            actionOnFailure.invoke()
        }
    }

    companion object {
        const val UPDATE_REQUEST_CODE = 42
    }
}
