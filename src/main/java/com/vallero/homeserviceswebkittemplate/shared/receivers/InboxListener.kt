package com.vallero.homeserviceswebkittemplate.shared.receivers

/** Told when an inbox event arrives. */
interface InboxListener {
    fun onInboxEvent()
}
