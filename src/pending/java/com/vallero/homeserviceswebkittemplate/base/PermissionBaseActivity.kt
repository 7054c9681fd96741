// Build placeholder, not the app's class: the real PermissionBaseActivity (src/main/java/.../base/) calls ARManager
// (issue 9) and comes into the compile list with base/ (issue 11). Until then this copy of it, without ARManager's
// install resume, lets the screens built on it (scanner, tutorial) compile and run. Deleted with src/pending.
package com.vallero.homeserviceswebkittemplate.base

import android.content.pm.PackageManager
import android.os.Bundle

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.vallero.homeserviceswebkittemplate.shared.models.PermissionRequest
import com.vallero.homeserviceswebkittemplate.shared.receivers.PermissionRequester
import com.vallero.homeserviceswebkittemplate.shared.receivers.register
import com.vallero.homeserviceswebkittemplate.shared.receivers.unregister

import activity.FragmentActivityHost

open class PermissionBaseActivity : FragmentActivityHost() {

    /**
     * Holds one request only. A newer request replaces it, so any later result goes to the newest
     * handler.
     */
    private var pendingPermissionRequest: PermissionRequest? = null

    /**
     * Receives requests only between onResume and onPause.
     */
    private val permissionReceiver = object : PermissionRequester() {
        override fun onPermissionRequested(request: PermissionRequest) {
            pendingPermissionRequest = request
            // report success right away if the permission has already been granted
            if (ContextCompat.checkSelfPermission(this@PermissionBaseActivity, request.permission) == PackageManager.PERMISSION_GRANTED) {
                // Already granted, so no system dialog appears and the handler runs at once.
                request.completionHandler?.invoke(request.permission, true)
            } else {
                // Call up the permission requester.
                ActivityCompat.requestPermissions(
                    this@PermissionBaseActivity,
                    arrayOf(request.permission),
                    request.requestCode
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onPause() {
        // Unregistered before the activity pauses, so no request arrives while it is paused.
        permissionReceiver.unregister(this)
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // if we have a pending permission request then invoke the completion handler with the result
        pendingPermissionRequest?.let { req ->
            req.completionHandler?.invoke(req.permission,
                grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        }
    }

    override fun onResume() {
        super.onResume()
        permissionReceiver.register(this)
    }
}
