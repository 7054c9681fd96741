/*
 * Turns each incoming push message into a system notification and then refreshes the inbox. It
 * also forwards new push tokens to the backend. Both paths reload the feature flags and stop when
 * messaging is disabled. The message's data map supplies the title, the alert text and the batch
 * id. The batch id is used as both the notification id and the PendingIntent request code, and
 * every data entry is copied into the launch intent for MainActivity. Release config is loaded
 * before InboxManager.fetch, whose request reads its base URL from AppConfig.
 */
package com.vallero.homeserviceswebkittemplate.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import utils.putPushReadExtras
import com.afw.retail.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.vallero.homeserviceswebkittemplate.base.MainActivity
import com.vallero.homeserviceswebkittemplate.managers.FeaturesManager
import com.vallero.homeserviceswebkittemplate.managers.InboxManager
import com.vallero.homeserviceswebkittemplate.managers.loadReleaseConfig
import com.vallero.homeserviceswebkittemplate.shared.receivers.PushTokenReceiver
import com.vallero.homeserviceswebkittemplate.config.AppConfig
import com.vallero.homeserviceswebkittemplate.config.AppServices
import com.vallero.homeserviceswebkittemplate.text.HtmlUtils

class MagneticFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        FeaturesManager.loadFeatureFlags(this)
        if (!FeaturesManager.isMessagingEnabled) {
            return
        }

        // A missing batchid becomes 0, so such messages share notification id 0 and replace one
        // another. A non-numeric value throws from toInt.
        val batchId = remoteMessage.data["batchid"]?.toInt() ?: 0
        val messageText = HtmlUtils.fromHtml(remoteMessage.data["alert"] ?: "")
        val channelId = "default"

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setPriority(Notification.PRIORITY_HIGH)
            .setContentTitle(HtmlUtils.fromHtml(remoteMessage.data["title"] ?: ""))
            .setStyle(NotificationCompat.BigTextStyle().bigText(messageText))
            .setContentText(messageText)
            .setAutoCancel(true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setVibrate(longArrayOf(500, 500, 500))
            .setSmallIcon(R.drawable.ic_client_notification_icon)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_round))

        val newIntent = Intent(this, MainActivity::class.java)
        for (key in remoteMessage.data.keys) {
            newIntent.putExtra(key, remoteMessage.data[key])
        }
        // Replaces the copied string batchid with the parsed Int, so MainActivity gets it as an
        // Int extra, and as 0 when it was missing.
        newIntent.putExtra("batchid", batchId)
        newIntent.putPushReadExtras()
        // The request code keeps intents for different batches apart, because PendingIntent
        // matching ignores extras. FLAG_ONE_SHOT lets each one fire only once.
        val resultPendingIntent = PendingIntent.getActivity(this, batchId, newIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        notificationBuilder.setContentIntent(resultPendingIntent)

        val notification = notificationBuilder.build()

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // If the cast yields null, the notification is skipped, but the inbox is still refreshed
        // below.
        notificationManager?.notify(batchId, notification)

        AppConfig.loadReleaseConfig(this)

        // Does nothing when the store already exists, so this works whether or not the app was
        // started first.
        InboxManager.initialize(this)
        InboxManager.fetch()
    }

    /**
     * The token is registered and broadcast only when messaging is enabled; otherwise it is
     * dropped.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        FeaturesManager.loadFeatureFlags(this)
        if (FeaturesManager.isMessagingEnabled) {
            AppServices.registerToken(token)
            PushTokenReceiver.send(this)
        }
    }
}
