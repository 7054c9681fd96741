/*
 * Turns a geofence transition into at most one local notification per fence per day. onHandleWork
 * finds the last triggering fence through GeofenceManager. It skips the fence unless the fence is
 * open and its stored date is not today; otherwise it loads the release config and posts an
 * AnonMessagesRequest for that fence. The last returned message goes to showNotification, which
 * posts a notification that opens MainActivity, records a delivered event and a Firebase event,
 * and stores today's date under the resolved fence id. onHandleWork reads that date back through
 * getPrefs, and it keeps the fence quiet for the rest of the day.
 */
package com.vallero.homeserviceswebkittemplate.shared.geofence

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.os.Bundle
import android.util.Log
import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat
import com.afw.retail.R
import com.google.android.gms.location.GeofencingEvent
import com.google.firebase.analytics.FirebaseAnalytics
import com.vallero.homeserviceswebkittemplate.base.MainActivity
import com.vallero.homeserviceswebkittemplate.config.AppConfig
import com.vallero.homeserviceswebkittemplate.config.AppServices
import com.vallero.homeserviceswebkittemplate.managers.GeofenceManager
import com.vallero.homeserviceswebkittemplate.managers.loadReleaseConfig
import com.vallero.homeserviceswebkittemplate.shared.events.MessageEventBuilder
import com.vallero.homeserviceswebkittemplate.shared.messages.GeofenceMessage
import com.vallero.homeserviceswebkittemplate.shared.models.AnonMessagesRequest
import com.vallero.homeserviceswebkittemplate.shared.responses.MessagesResponse
import com.vallero.homeserviceswebkittemplate.text.HtmlUtils
import utils.getDateOrDefault
import utils.isToday
import utils.putDate
import utils.putPushReadExtras
import com.mxt.mxt_ecomm_shared_android.models.request.EventType
import com.mxt.mxt_ecomm_shared_android.models.request.MessageType
import com.mxt.mxt_ecomm_shared_android.network.RestRequest
import java.util.Date

/**
 * Work arrives through the companion enqueueWork and runs in onHandleWork on a background thread,
 * so the blocking REST call there stays off the main thread.
 */
class GeofenceMessageService : JobIntentService() {
	private fun showNotification(m: GeofenceMessage, storeId: String) {
		Log.d("AcmeGeofence", "Displaying message for store: $storeId")

		// Only the digits of the store id are kept, as both notification id and request code, so
		// "S-0042" becomes 42. An id with no digits, or too many for an Int, makes toInt throw,
		// and the try around the fetch in onHandleWork catches it.
		val id: Int = storeId.replace("[^0-9]".toRegex(), "").toInt()

		// Only the last line becomes the body; a null or empty lines list gives an empty body.
		val messageBody = HtmlUtils.fromHtml(m.lines?.lastOrNull() ?: "")

		// On Android 8 and later the "default" channel must already be registered for this to
		// appear.
		val builder = NotificationCompat.Builder(this, "default")
			.setContentTitle(HtmlUtils.fromHtml(m.title ?: ""))
			.setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))
			.setContentText(messageBody)
			.setAutoCancel(true)
			.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
			.setVibrate(longArrayOf(500, 500, 500))
			.setSmallIcon(R.drawable.ic_client_notification_icon)

		val intent = Intent(this, MainActivity::class.java)
		intent.putPushReadExtras()

		intent.putExtra("action", m.action)
		intent.putExtra("messageId", m.messageId)
		intent.putExtra("format", m.format)
		// Same screen name and store id that logMessageEvent records, passed to MainActivity when
		// the notification is tapped.
		intent.putExtra("screen", "geofence.enter")
		intent.putExtra("content", storeId)

		// Using the store-derived id as request code keeps one PendingIntent per store.
		// FLAG_ONE_SHOT lets it fire only once; FLAG_IMMUTABLE, as Android 12 and later require a mutability flag.
		val pIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

		builder.setContentIntent(pIntent)
		val notification = builder.build()

		// If the lookup yields null, only the posting is skipped; event logging and the date stamp
		// below still run.
		val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
		nm?.notify(id, notification)

		logMessageEvent(m, storeId)

		// Written under the same resolved key that onHandleWork reads, so this fence gets no more
		// messages while isToday holds for the stored date.
		val fenceId = GeofenceManager.resolveFenceId(storeId)
		getPrefs()
			.edit()
			.putDate(fenceId, Date())
			.apply()
	}

	private fun logMessageEvent(m: GeofenceMessage, storeId: String) {
		// Log the message delivered event
		val builder = MessageEventBuilder()
		builder.format = m.format
		builder.screen = "geofence.enter"
		// A null message id is reported as "0".
		builder.messageId = m.messageId ?: "0"
		builder.itemId = storeId
		builder.eventType = EventType.Delivered
		builder.messageType = MessageType.Push

		AppServices.registerMessageEvent(builder)

		// Log the message shown firebase event
		val eventName =
			if (GeofenceManager.isNonNumericId(storeId))
				"competitor_geofence"
			else
				"geofence"

		// Stores that GeofenceManager.isNonNumericId flags are logged as competitor_geofence and
		// all others as geofence, each with the store id as item id.
		val analytics = FirebaseAnalytics.getInstance(this)
		val bundle = Bundle()
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "message_shown")
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, storeId)
		analytics.logEvent(eventName, bundle)
	}

	override fun onHandleWork(intent: Intent) {
		// An intent that yields no GeofencingEvent ends the work with nothing done.
		val event: GeofencingEvent = GeofencingEvent.fromIntent(intent) ?: return
		// Only the last triggering geofence is considered; an error event carries none and is ignored.
		val fence =
			event
				.triggeringGeofences
				?.last()
				?.requestId
				?.let { reqId ->
					GeofenceManager.findFence(reqId)
				}

		if (fence != null) {
			// A fence with a null id resolves from an empty string; showNotification stamps its
			// date under a key resolved the same way.
			val fenceId = GeofenceManager.resolveFenceId(fence.id ?: "")
			// The Date(0) default means a fence that was never stamped counts as not viewed today.
			val hasViewedToday =
				getPrefs()
					.getDateOrDefault(fenceId, Date(0))
					.isToday()

			if (fence.isOpen && !hasViewedToday) {
				try {
					// Fetch the messages for that geofence
					AppConfig.loadReleaseConfig(this)

					// If parsing yields null or the message list is empty, nothing is shown and no
					// date is stored, so the fence is fetched again on its next trigger.
					val resp: MessagesResponse? = RestRequest.Builder()
						.url(AppConfig.get().baseUrl + "/Messaging.svc/getanonmessages")
						.body(AnonMessagesRequest(fence))
						.build()
						.execute()
						.parse(MessagesResponse::class.java)

					// Display the message if applicable
					resp?.messages?.lastOrNull()?.let { m ->
						showNotification(m, fence.id ?: "-1")
					}

				} catch (e: Exception) {
					// Exceptions from the config load, request, parsing or notification building
					// all end here, and the date stays unstamped.
					Log.d("AcmeGeofence", "Unable to fetch geofence message", e)
				}
			} else {
				Log.d("AcmeGeofence", "Did not display message to user: isOpen() = ${fence.isOpen}, hasViewedToday = $hasViewedToday")
			}
		}
	}

	/**
	 * The read in onHandleWork and the write in showNotification must both use this one
	 * preferences file.
	 */
	fun getPrefs(): SharedPreferences {
		return getSharedPreferences("templatePreferences", Context.MODE_PRIVATE)
	}

	companion object {
		fun enqueueWork(context: Context?, intent: Intent?) {
			context?.let {
				// A null context drops the work, and a null intent is replaced by an empty Intent.
				// Every enqueue for this service passes the same job id, 88.
				enqueueWork(context, GeofenceMessageService::class.java, 88, intent
					?: Intent())
			}
		}
	}
}
