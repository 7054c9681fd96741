/*
 * Describes one runtime permission to request: the rationale title and text to show, any extra
 * permissions to ask for with it, and a callback for the outcome. The init block first picks
 * default rationale text by permission. It then lets a title or message from the caller replace
 * the default when that value is not empty.
 */
package com.vallero.homeserviceswebkittemplate.shared.models

import android.Manifest
import android.text.TextUtils
import androidx.annotation.Keep
import java.io.Serializable

@Keep
class PermissionRequest(
    val permission: String,
    val requestCode: Int,
    var title: String? = null,
    var message: String? = null,
    var additionalPermissionsToRequest: Array<String>? = null
):
    Serializable {

    var rationaleTitle: String? = null
        private set
    var rationaleMessage: String? = null
        private set
    var additionalPermissions: Array<String>
    /**
     * Takes a String and a Boolean and can be set after construction; nothing in this class
     * invokes it.
     */
    var completionHandler: ((String, Boolean) -> Unit)? = null

    init {
        when (permission) {
            Manifest.permission.ACCESS_FINE_LOCATION -> {
                this.rationaleTitle = ""
                this.rationaleMessage = ""
            }
            Manifest.permission.CAMERA -> {
                this.rationaleTitle = "Access Camera"
                this.rationaleMessage = "The camera is used to view the products in your own space."
            }
            else -> {
                this.rationaleTitle = "Access Permission"
                this.rationaleMessage = "Access is being requested to allow the app to function correctly. If denied, the app may have unexpected behaviors."
            }
        }

        // TextUtils.isEmpty treats null and "" alike, so either one keeps the default chosen
        // above.
        if (!TextUtils.isEmpty(title)) this.rationaleTitle = title
        if (!TextUtils.isEmpty(message)) this.rationaleMessage = message
        // A null argument becomes an empty array, so callers can iterate this property without a
        // null check.
        this.additionalPermissions = additionalPermissionsToRequest ?: arrayOf()
    }
}
