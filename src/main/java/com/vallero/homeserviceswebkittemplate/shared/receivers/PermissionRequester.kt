package com.vallero.homeserviceswebkittemplate.shared.receivers

import android.content.Context
import com.vallero.homeserviceswebkittemplate.shared.models.PermissionRequest

/** Asks the user for a permission for whoever requests it (the resumed activity registers one). */
abstract class PermissionRequester {
    abstract fun onPermissionRequested(request: PermissionRequest)

    companion object {
        /** A request sent while no requester is registered goes to the next one that registers. */
        fun request(context: Context, request: PermissionRequest) {
            ReceiverRegistry.send(PermissionRequester::class.java, keep = true) { it.onPermissionRequested(request) }
        }
    }
}
