package com.vallero.homeserviceswebkittemplate.shared.receivers

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/** Told by the share chooser which app the page went to: logs the share. */
class ShareReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = logShare(context, intent, "Website")
}

/** Logs a share event naming the chosen app's package, when the chooser gave one. */
internal fun logShare(context: Context, intent: Intent, contentType: String) {
    val target = intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT) ?: return
    FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SHARE, Bundle().apply {
        putString(FirebaseAnalytics.Param.METHOD, target.packageName)
        putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType)
    })
}
