/*
 * The companion calls reach every registered UIReceiver through ReceiverRegistry without keep, so
 * a call made while none is registered is dropped.
 */
package com.vallero.homeserviceswebkittemplate.shared.receivers

import android.content.Context

/** Shows or hides the loading overlay, and shows messages. */
abstract class UIReceiver {
    abstract fun onLoadingChanged(tag: String?, show: Boolean)

    abstract fun showMessage(message: String)

    companion object {
        // The context is unused; the tag passes through unchanged.
        fun setLoadingOverlay(context: Context, show: Boolean, tag: String? = null) {
            ReceiverRegistry.send(UIReceiver::class.java) { it.onLoadingChanged(tag, show) }
        }

        fun showMessage(context: Context, message: String) {
            ReceiverRegistry.send(UIReceiver::class.java) { it.showMessage(message) }
        }
    }
}
