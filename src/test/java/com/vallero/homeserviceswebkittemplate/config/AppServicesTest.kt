package com.vallero.homeserviceswebkittemplate.config

import android.content.Context
import com.mxt.mxt_ecomm_shared_android.models.request.EventType
import com.mxt.mxt_ecomm_shared_android.models.request.MessageType
import com.mxt.mxt_ecomm_shared_android.models.response.Response
import com.vallero.homeserviceswebkittemplate.managers.loadReleaseConfig
import com.vallero.homeserviceswebkittemplate.shared.events.MessageEventBuilder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer
import testing.TestServer

@RunWith(RobolectricTestRunner::class)
class AppServicesTest {
    @Test
    fun registersTheDeviceItsTokenAndEventsWithTheServer() {
        val server = TestServer.start()
        val app = RuntimeEnvironment.getApplication()
        AppConfig.loadReleaseConfig(app)
        AppServices.attach(app)
        // The app registered its device at start: from here on it is a device not registered yet.
        app.getSharedPreferences("app_services", Context.MODE_PRIVATE).edit().remove("device_id").commit()

        // Before the device is registered, the server refuses its token, and the answer says why.
        val refused = AppServices.registerToken("token-1").get()!!
        assertEquals(Response.Status.Failure, refused.status)
        assertEquals("Unknown device ${AppServices.getDeviceId()}", refused.errorMessage)

        assertEquals(Response.Status.Success, AppServices.start().get()?.status)
        assertEquals(Response.Status.Success, AppServices.registerToken("token-2").get()?.status)
        val event = MessageEventBuilder().apply {
            batchId = 7
            eventType = EventType.Read
            messageType = MessageType.Inbox
        }
        assertEquals(Response.Status.Success, AppServices.registerMessageEvent(event).get()?.status)

        val stored = StubServer.JSON.readTree(server.data.resolve("device/${AppServices.getDeviceId()}.json").toFile())
        assertEquals("token-2", stored["PushToken"].asText())
        assertEquals("Android", stored["Platform"].asText())
        assertEquals(7, stored["Events"][0]["batchId"].asInt())
        assertEquals("Read", stored["Events"][0]["eventType"].asText())
    }
}
