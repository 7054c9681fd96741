package com.vallero.homeserviceswebkittemplate.shared.receivers

import android.content.Context

/** Opens URLs in the main web page, and reloads it. */
abstract class DeepLinkReceiver {
    abstract fun onUrlSelected(url: String?)

    abstract fun onRefresh()

    companion object {
        private var pendingUrl: String? = null

        /** Hands [url] to the registered receivers; with none registered it waits for [openPending]. */
        fun open(context: Context, url: String?) {
            if (!ReceiverRegistry.send(DeepLinkReceiver::class.java) { it.onUrlSelected(url) }) pendingUrl = url
        }

        fun openPending(context: Context) {
            pendingUrl?.let {
                pendingUrl = null
                open(context, it)
            }
        }
    }
}
