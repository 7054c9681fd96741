// Stand-in for the app maker's shared library (com.mxt.mxt_ecomm_shared_android, not available): small view and web helpers.
package com.mxt.mxt_ecomm_shared_android.utils

import android.content.Context
import android.util.TypedValue
import android.webkit.CookieManager

object MagneticUtils {
    fun dpToPx(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    /** The value of the cookie [name] that the web views hold for [url], or null when there is none. */
    fun getWebValue(url: String?, name: String?): String? {
        if (url.isNullOrEmpty() || name.isNullOrEmpty()) return null
        return CookieManager.getInstance().getCookie(url)?.split(";")
            ?.map { it.trim().split("=", limit = 2) }
            ?.firstOrNull { it[0] == name }?.getOrNull(1)
    }
}
