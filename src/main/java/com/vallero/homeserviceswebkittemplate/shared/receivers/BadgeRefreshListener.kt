package com.vallero.homeserviceswebkittemplate.shared.receivers

import android.content.Context

/**
 * Told when the inbox has been fetched, to refresh what shows its messages. A refresh sent while
 * none is registered (a fetch ending during the splash) goes to the next one that registers.
 */
interface BadgeRefreshListener {
    fun onRefresh()

    companion object {
        fun refresh(context: Context) {
            ReceiverRegistry.send(BadgeRefreshListener::class.java, keep = true) { it.onRefresh() }
        }
    }
}
