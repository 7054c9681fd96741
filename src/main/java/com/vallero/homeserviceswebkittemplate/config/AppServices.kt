package com.vallero.homeserviceswebkittemplate.config

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import com.afw.retail.BuildConfig
import com.mxt.mxt_ecomm_shared_android.models.response.Response
import com.mxt.mxt_ecomm_shared_android.network.RestRequest
import com.vallero.homeserviceswebkittemplate.shared.events.MessageEventBuilder
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * This device's identity, push token and notification setting (kept in its preferences), and the
 * messaging API's device endpoints (`<apiBaseUrl>/Messaging.svc/registerDevice`, `registerToken`,
 * `registerMessageEvent`), called one after another off the main thread. A call that fails is
 * logged and its future gives null.
 */
object AppServices {
    private const val DEVICE_ID = "device_id"
    private const val PUSH_TOKEN = "push_token"
    private const val NOTIFICATIONS = "notifications_enabled"

    private lateinit var application: Application
    private val executor = Executors.newSingleThreadExecutor()

    private val preferences
        get() = application.getSharedPreferences("app_services", Context.MODE_PRIVATE)

    fun attach(application: Application) {
        this.application = application
    }

    /** Registers the device, with its push token and notification setting. */
    fun start(): Future<Response?> = post(
        "registerDevice", mapOf(
            "DeviceId" to getDeviceId(),
            "AppId" to application.packageName,
            "AppVersion" to BuildConfig.VERSION_NAME,
            "Platform" to "Android",
            "OsVersion" to Build.VERSION.RELEASE,
            "Model" to Build.MODEL,
            "PushToken" to getPushToken(),
            "NotificationsEnabled" to areNotificationsEnabled()
        )
    )

    fun registerToken(token: String): Future<Response?> {
        preferences.edit().putString(PUSH_TOKEN, token).apply()
        return post("registerToken", mapOf("DeviceId" to getDeviceId(), "PushToken" to token))
    }

    fun registerMessageEvent(event: MessageEventBuilder): Future<Response?> =
        post("registerMessageEvent", mapOf("DeviceId" to getDeviceId(), "Event" to event))

    fun getPushToken(): String? = preferences.getString(PUSH_TOKEN, null)

    /** Made on first use and kept. */
    fun getDeviceId(): String? = preferences.getString(DEVICE_ID, null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString(DEVICE_ID, it).apply() }

    fun areNotificationsEnabled(): Boolean = preferences.getBoolean(NOTIFICATIONS, true)

    /** Kept, and the device registered again with it. */
    fun setNotificationsEnabled(enabled: Boolean) {
        preferences.edit().putBoolean(NOTIFICATIONS, enabled).apply()
        start()
    }

    private fun post(endpoint: String, body: Any): Future<Response?> = executor.submit(Callable {
        try {
            RestRequest.Builder().url("${AppConfig.get().apiBaseUrl}/Messaging.svc/$endpoint").body(body).build()
                .execute(Response::class.java)
        } catch (e: Exception) {
            Log.d("AppServices", "Unable to call $endpoint", e)
            null
        }
    })
}
