package com.vallero.homeserviceswebkittemplate.shared.geofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the geofence transitions that Play Services sends to GeofenceManager's PendingIntent (action
 * com.vallero.geofence.GEOFENCE_EVENT) and hands them to GeofenceMessageService.
 */
class GeofenceActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        GeofenceMessageService.enqueueWork(context, intent)
    }
}
