/*
 * Tests that MagneticFirebaseMessagingService turns a data message into a notification whose tap
 * opens MainActivity on the message's page. It also tests that a new push token reaches a
 * registered PushTokenReceiver and is stored in the device file the server keeps. Each test
 * instance starts the test server and builds its own service in field initializers.
 */
package com.vallero.homeserviceswebkittemplate.push

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.webkit.WebView
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import com.mxt.mxt_ecomm_shared_android.models.request.EventType
import com.mxt.mxt_ecomm_shared_android.models.request.MessageType
import com.vallero.homeserviceswebkittemplate.base.MainActivity
import com.vallero.homeserviceswebkittemplate.config.AppConfig
import com.vallero.homeserviceswebkittemplate.config.AppServices
import com.vallero.homeserviceswebkittemplate.shared.enums.ARLaunchType
import com.vallero.homeserviceswebkittemplate.shared.receivers.PushTokenReceiver
import com.vallero.homeserviceswebkittemplate.shared.receivers.register
import com.vallero.homeserviceswebkittemplate.views.ViewIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import testing.TestServer

@RunWith(RobolectricTestRunner::class)
class MagneticFirebaseMessagingServiceTest {
    /**
     * Started before the service is created below, because Kotlin runs property initializers in
     * declaration order.
     */
    private val server = TestServer.start()
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(MagneticFirebaseMessagingService::class.java).create().get()

    @Test
    fun aDataMessagePostsANotificationOnTheDefaultChannelWhoseTapOpensItsPage() {
        val page = AppConfig.get().siteUrl + "sale"
        // The title and alert carry HTML tags that must not show in the notification. The string
        // batchid 7 becomes the notification's id.
        val data = mapOf("batchid" to "7", "title" to "<b>Weekend</b> sale", "alert" to "Up to <i>50%</i> off", "action" to page)
        service.onMessageReceived(RemoteMessage.Builder("app@fcm.googleapis.com").setData(data).build())

        // Looks the notification up by id 7, the value taken from batchid.
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(7)
        assertEquals("default", notification.channelId)
        // The HTML tags are gone from the displayed title and text.
        assertEquals("Weekend sale", notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString())
        assertEquals("Up to 50% off", notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        val tap = shadowOf(notification.contentIntent)
        assertTrue(tap.isActivity)
        val intent = tap.savedIntent
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        // The tap intent carries the batch id as an int and marks the open as a Read event for a
        // Push message that is to be registered.
        assertEquals(7, intent.getIntExtra("batchid", 0))
        assertEquals(page, intent.getStringExtra("action"))
        assertTrue(intent.getBooleanExtra("registerMessageEvent", false))
        assertEquals(MessageType.Push, intent.getSerializableExtra("messageType"))
        assertEquals(EventType.Read, intent.getSerializableExtra("eventType"))
        assertEquals(ARLaunchType.Message, intent.getSerializableExtra("launchType"))

        // Tapped while the app is closed: MainActivity starts with it, and its page is the one that shows.
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Idling runs the posted load, so the message's page, not the home page, is the last URL
        // loaded.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(page, shadowOf(main.findViewById<WebView>(ViewIds.webView)).lastLoadedUrl)
    }

    @Test
    fun aNewTokenIsRegisteredAndHandedOn() {
        // Waits for app services to start, so a device id exists for the token update.
        AppServices.start().get()
        var handedOn: String? = null
        object : PushTokenReceiver() {
            override fun onPushToken(token: String?) { handedOn = token }
        }.register(app)

        // The hand-off to receivers goes through the main looper, hence the idle before the check.
        service.onNewToken("token-42")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("token-42", handedOn)
        val device = server.data.resolve("device/${AppServices.getDeviceId()}.json").toFile()
        // The server write is asynchronous. The device file is polled every 20 ms for up to five
        // seconds, and then read once more, so a timeout fails showing the stored value.
        val deadline = System.currentTimeMillis() + 5000
        while (StubServer.JSON.readTree(device)["PushToken"]?.asText() != "token-42" && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals("token-42", StubServer.JSON.readTree(device)["PushToken"].asText())
    }
}
