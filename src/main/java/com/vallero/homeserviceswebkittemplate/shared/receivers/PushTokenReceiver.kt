package com.vallero.homeserviceswebkittemplate.shared.receivers

import android.content.Context
import com.vallero.homeserviceswebkittemplate.config.AppServices

/** Told when the device has a new push token. */
abstract class PushTokenReceiver {
    abstract fun onPushToken(token: String?)

    companion object {
        fun send(context: Context) {
            ReceiverRegistry.send(PushTokenReceiver::class.java) { it.onPushToken(AppServices.getPushToken()) }
        }
    }
}
