/*
 * Wraps Android runtime permission requests for a fixed set of permissions and reports the outcome
 * to an optional PermissionCallback and to function handlers that default to no-ops. Construction
 * checks that every permission is declared in the app's manifest and throws if one is not.
 * requestPermissions asks only for the permissions not yet granted and records whether a rationale
 * was suggested beforehand. The host must forward its own onRequestPermissionsResult here; that
 * method sorts the outcome into granted, denied, or denied by the system. openAppSettings opens
 * the app's details screen so the user can change permissions there.
 */
package app.media.permission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

class PermissionHelper(activity: Activity, private val permissions: Array<String>) {
    private var activity: Activity? = activity
    private var fragment: Fragment? = null
    private var onGranted: () -> Unit = NoOpAction
    private var onDenied: (Array<String>) -> Unit = NoOpStringArrayHandler
    private var onResult: (Boolean) -> Unit = NoOpBooleanHandler
    /**
     * Results carrying any other code are ignored, so the host must not reuse 100 for an unrelated
     * request.
     */
    private var requestCode = 100
    /**
     * The rationale state captured just before the request; it is compared with the state after a
     * denial to tell a user denial from a system one.
     */
    private var rationaleShownBefore = false
    /**
     * This is replaced on each requestPermissions call, so only the latest callback hears the
     * result.
     */
    private var callback: PermissionCallback? = null
    private val tag = "PermissionHelper"

    companion object {
    }

    init {
        // This runs during construction, so a missing manifest entry throws RuntimeException
        // before any request can be made.
        checkDeclaredPermissions()
    }

    private fun checkDeclaredPermissions() {
        for (permission in permissions)
            if (!isPermissionDeclared(permission))
                throw RuntimeException("Permission ($permission) Not Declared in manifest")
    }

    private fun getContext(): Context = (activity ?: fragment?.context) as Context

    private fun hasAllPermissions(): Boolean {
        for (permission in permissions)
            if (ContextCompat.checkSelfPermission(
                    getContext(),
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            )
                return false
        // One ungranted permission is enough to return false; an empty array counts as all
        // granted.
        return true
    }


    fun requestPermissions(callback: PermissionCallback?) {
        this.callback = callback
        if (!hasAllPermissions()) {
            rationaleShownBefore = shouldShowRationale(permissions)
            activity?.apply {
                // Only the permissions still missing are requested, so the result arrays list just
                // those.
                ActivityCompat.requestPermissions(
                    this,
                    getDeniedPermissions(permissions),
                    requestCode
                )
            }
            fragment?.requestPermissions(getDeniedPermissions(permissions), requestCode)
        } else {
            Log.i(tag, "PERMISSION: Permission Granted")
            // When everything is already granted, success is reported at once without a dialog:
            // the callback first, then onGranted.
            this.callback?.onGranted()
            onGranted()
        }
    }

    private fun shouldShowRationale(permissions: Array<String>): Boolean {
        if (permissions.isNotEmpty()) {
            // Only the first permission decides the answer, e.g. for [CAMERA, RECORD_AUDIO] only
            // CAMERA's rationale state counts.
            val permission = permissions[0]
            return when {
                activity != null -> ActivityCompat.shouldShowRequestPermissionRationale(
                    activity!!,
                    permission
                )
                fragment != null -> fragment!!.shouldShowRequestPermissionRationale(permission)
                else -> false
            }
        }
        return false
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // An empty grantResults array is ignored, so no handler runs.
        if (requestCode == this.requestCode && grantResults.isNotEmpty()) {
            val deniedList = ArrayList<String>()
            var deniedFlag = false
            // grantResults[i] is paired with permissions[i], so both arrays must be the same
            // length.
            for (i in grantResults.indices)
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedFlag = true
                    deniedList.add(permissions[i])
                }
            if (deniedFlag) {
                val shouldShowRationale = shouldShowRationale(permissions)
                // Example: false before the request and false after the denial leads to
                // onDeniedBySystem and onResult(true), with no onFinished. If either value is
                // true, onDenied gets the list, then onFinished and onResult(false) run.
                if (!rationaleShownBefore && !shouldShowRationale) {
                    Log.d(tag, "PERMISSION: Permission Denied By System")
                    callback?.onDeniedBySystem()
                    onResult(true)
                } else {
                    Log.i(tag, "PERMISSION: Permission Denied")
                    if (deniedList.isNotEmpty()) {
                        callback?.onDenied(deniedList.toTypedArray())
                        onDenied(deniedList.toTypedArray())
                    }
                    callback?.onFinished()
                    onResult(false)
                }
            } else {
                Log.i(tag, "PERMISSION: Permission Granted")
                callback?.onGranted()
                onGranted()
            }
        }
    }

    private fun getDeniedPermissions(permissions: Array<String>): Array<String> {
        val list = permissions.filter {
            ContextCompat.checkSelfPermission(
                getContext(),
                it
            ) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
        return list
    }

    private fun isPermissionDeclared(permission: String): Boolean {
        try {
            val mActivity = activity ?: fragment?.activity
            val flags = PackageManager.GET_PERMISSIONS
            // If there is no Activity, the result is false; an exception in the lookup is also
            // treated as undeclared.
            val info = mActivity?.packageManager?.getPackageInfo(mActivity.packageName, flags)
            return info?.requestedPermissions?.contains(permission) ?: false
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    fun openAppSettings() {
        val appSettingsIntent = Intent().apply {
            action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            addCategory(Intent.CATEGORY_DEFAULT)
            data = Uri.parse("package:${getContext().packageName}")
            // NEW_TASK lets startActivity run from a non-Activity context; the next two flags keep
            // the settings screen out of the back history and recents.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        }
        getContext().startActivity(appSettingsIntent)
    }

    /**
     * Per result, implementers get onGranted, or onDenied followed by onFinished, or
     * onDeniedBySystem alone.
     */
    interface PermissionCallback {
        fun onGranted()
        fun onDenied(deniedPermissions: Array<String>)
        fun onFinished()
        fun onDeniedBySystem()
    }
}
