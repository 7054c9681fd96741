package com.vallero.homeserviceswebkittemplate.base

import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.vallero.homeserviceswebkittemplate.managers.ARManager
import com.vallero.homeserviceswebkittemplate.shared.models.PermissionRequest
import com.vallero.homeserviceswebkittemplate.shared.receivers.PermissionRequester
import com.vallero.homeserviceswebkittemplate.shared.receivers.register
import com.vallero.homeserviceswebkittemplate.shared.receivers.unregister

open class PermissionBaseActivity : AppCompatActivity() {

    /**
     * Holds one request only, until the result with its request code arrives. A newer request
     * replaces it.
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

        // if we have a pending permission request with this code then invoke its completion handler
        // with the result, once
        pendingPermissionRequest?.takeIf { it.requestCode == requestCode }?.let { req ->
            pendingPermissionRequest = null
            req.completionHandler?.invoke(req.permission,
                grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        }
    }

    override fun onResume() {
        super.onResume()
        permissionReceiver.register(this)

        if (ARManager.isInstallPending()) {
            // Posted so the install resume runs after onResume has finished.
            Handler(Looper.getMainLooper()).post { ARManager.resumeAfterInstall(this) }
        }
    }
}
