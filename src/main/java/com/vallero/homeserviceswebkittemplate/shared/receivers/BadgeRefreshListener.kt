package com.vallero.homeserviceswebkittemplate.shared.receivers

import android.content.Context

/** Told when the inbox has been fetched, to refresh what shows its messages. */
interface BadgeRefreshListener {
    fun onRefresh()

    companion object {
        fun refresh(context: Context) {
            ReceiverRegistry.send(BadgeRefreshListener::class.java) { it.onRefresh() }
        }
    }
}
