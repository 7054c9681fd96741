package com.vallero.homeserviceswebkittemplate.shared.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Told by the share chooser which app the visualizer's screenshot went to: logs the share. */
class ScreenshotShareReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = logShare(context, intent, "Screenshot")
}
