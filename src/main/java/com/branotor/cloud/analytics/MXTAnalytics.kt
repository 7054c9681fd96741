/*
 * Collects analytics events in memory and sends them in batches to an HTTP endpoint through
 * WorkManager. CreateNewEvent adds device, locale, app and catalog details to each event, appends
 * its JSON to a shared array and adds its size to a running byte count. createAnalytics drains
 * that array, wraps it as an "events" object and enqueues an MXTAnalyticsWorker, passing the URL
 * and JSON as input data. A main-looper timer, started by Start, calls createAnalytics every 20
 * seconds, and any batch over 7168 bytes is flushed at once. The worker posts the JSON and turns
 * the outcome into success, retry or failure.
 */
package com.branotor.cloud.analytics

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.WorkerThread
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.branotor.cloud.cdn.GCPAssetManager
import com.branotor.cloud.logging.MXTLogging
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class MXTAnalytics {

    companion object {

        /**
         * Bound to the main looper, so timer flushes run on the main thread; the network post
         * itself runs later, inside the worker.
         */
        private val analyticshandler: Handler = Handler(Looper.getMainLooper())

        // Flushes pending events and reschedules itself, even when the flush throws
        private val analyticsTimer: Runnable = object : Runnable {
            override fun run() {
                try {
                    createAnalytics()
                } finally {
                    analyticshandler.postDelayed(
                        this,
                        20000L) // ms
                }
            }
        }

        /**
         * Every enqueued request shares these constraints, so a post waits until a network
         * connection is available.
         */
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        /**
         * When this is null, events report app_version "-1".
         */
        var packageInfo: PackageInfo? = null
        var deviceID: String = ""
        /**
         * Serialized size of the events waiting in jsonArray; it is reset to 0 whenever they are
         * drained.
         */
        private var currentByteCount: Int = 0

        /**
         * Stays -1 until set, so events created before then carry screen_size "-1x-1".
         */
        var screenWidth: Int = -1
        var screenHeight: Int = -1

        /**
         * Start calls this first, so repeated Start calls leave only one timer cycle queued
         * instead of multiplying flushes.
         */
        public fun Stop() {
            analyticshandler.removeCallbacks(analyticsTimer)
        }

        public fun Start() {
            Stop()
            // The first flush happens 20000 ms after Start, not immediately.
            analyticshandler.postDelayed(analyticsTimer, 20000L)
        }

        var jsonArray: JSONArray = JSONArray()

        /**
         * Guards jsonArray and currentByteCount. It must be reentrant because CreateNewEvent calls
         * createAnalytics while already holding it.
         */
        private val sharedCounterLock = ReentrantLock()

        @JvmStatic
        public fun CreateNewEvent(sender: String, group: String, action: MXTAnalyticsEventActionEnum, name: String, value: String) {
            sharedCounterLock.withLock {
                // Events with an empty sender, group or name are dropped without logging; an empty
                // value is accepted.
                if ((sender.isNotEmpty()) &&
                    (group.isNotEmpty()) &&
                    (name.isNotEmpty())) {

                    val analyticsEvent = MXTEvent(sender, group, action, name, value)

                    analyticsEvent.app_version = if (packageInfo != null) packageInfo!!.versionName else "-1"
                    analyticsEvent.language = Locale.getDefault().isO3Language
                    analyticsEvent.device_id = deviceID
                    val manufacturer = Build.MANUFACTURER
                    val model = Build.MODEL
                    // Avoids naming the manufacturer twice, because the contains check is
                    // case-sensitive: manufacturer "Acme" with model "Acme X1" gives "ACME X1",
                    // and with model "X1" it also gives "ACME X1".
                    val deviceName: String =
                        if (model.contains(manufacturer)) {
                            model.uppercase(Locale.getDefault())
                        } else {
                            manufacturer.uppercase(Locale.getDefault()) + " " + model
                        }
                    analyticsEvent.device_name = deviceName
                    analyticsEvent.device_os_version = Build.VERSION.SDK_INT.toString()
                    analyticsEvent.device_os = "Android"
                    analyticsEvent.app_id = GCPAssetManager.gcp_appId
                    analyticsEvent.user_id = GCPAssetManager.gcp_clientId
                    analyticsEvent.device_model = Build.MODEL
                    analyticsEvent.location_id = -1
                    analyticsEvent.screen_size = "${screenWidth}x${screenHeight}"

                    // Records which catalog mode was used; for example, catalog "main" with
                    // gcp_useactiveorlatest true gives "ACTIVE-main".
                    analyticsEvent.cat_url = if (GCPAssetManager.gcp_useactiveorlatest) "ACTIVE-"+GCPAssetManager.gcp_catalog else "LATEST-"+GCPAssetManager.gcp_catalog

                    val analyticsEventJson: JSONObject = analyticsEvent.createJson()
                    jsonArray.put(analyticsEventJson)
                    // Counts the UTF-8 bytes of the serialized event.
                    val bytes = analyticsEventJson.toString().toByteArray().count()
                    // Running total; for example, seven events of about 1100 bytes reach 7700,
                    // which exceeds 7168 and triggers a flush while the lock is still held.
                    currentByteCount += bytes
                    // Flush early once the pending batch grows too large
                    if (currentByteCount > 7168) createAnalytics()
                    MXTLogging.WrappedLogPrintln("BEFORE POSTING WORKER")
                }
            }
        }

        /**
         * Called by both the timer and CreateNewEvent; when the array is empty it does nothing.
         */
        fun createAnalytics() {
            sharedCounterLock.withLock {
                try {
                    if (jsonArray.length() > 0) {
                        val newArray = JSONArray()
                        // Moves every event into a new array, so the coroutine owns its own batch
                        // while new events refill the shared array.
                        while (jsonArray.length() > 0) {
                            newArray.put(jsonArray.remove(0))
                        }
                        // Reset together with the drain, so the 7168-byte threshold measures only
                        // events still pending.
                        currentByteCount = 0
                        // Building the payload and enqueueing happen on the IO dispatcher after
                        // the lock is released, so callers do not wait on WorkManager.
                        GlobalScope.launch(Dispatchers.IO) {
                            val jsonObject = JSONObject()
                            jsonObject.put("events", newArray)
                            val myData = Data.Builder()
                                .putAll(
                                    mapOf(
                                        "ANALYTICSURL" to GCPAssetManager.BuildAnalyticsURL("events"),
                                        "ANALYTICSJSON" to jsonObject.toString()
                                    )
                                )
                                .build()
                            val analyticsPostWorkRequest = OneTimeWorkRequestBuilder<MXTAnalyticsWorker>()
                                .setConstraints(constraints)
                                .setInputData(myData)
                                .addTag("MXTANALYTICS")
                                .build()
                            // Each batch becomes its own one-time request tagged MXTANALYTICS,
                            // which runs once the network constraint is met.
                            WorkManager.getInstance().enqueue(analyticsPostWorkRequest)
                        }
                    }
                } catch (e: Exception) {
                    // Exceptions are logged and not rethrown, so neither the timer nor event
                    // callers see them.
                    MXTLogging.WrappedErrorLogPrintln("ANALYTICS CREATE ATTEMPT FAILED EXCEPTION " + e.message)
                }
            }
        }

    }

    /**
     * Runs on a WorkManager background thread and reads the two input keys that createAnalytics
     * writes.
     */
    class MXTAnalyticsWorker @WorkerThread constructor(
        appContext: Context,
        workerParams: WorkerParameters
    ) : Worker(appContext, workerParams) {

        @WorkerThread
        override fun doWork(): Result {
            val analyticsURL: String? = this.inputData.getString("ANALYTICSURL")
            val analyticsJSON: String? = this.inputData.getString("ANALYTICSJSON")
            // Missing or empty input cannot succeed on a later attempt, so the work fails
            // permanently instead of retrying.
            if (analyticsURL == null || analyticsURL.isEmpty() || analyticsJSON == null || analyticsJSON.isEmpty()) {
                MXTLogging.WrappedLogPrintln("ANALYTICS POST ATTEMPT FAILED END")
                return Result.failure()
            }
            // A URL string that cannot be parsed also ends in failure.
            val url = try {
                MXTLogging.WrappedLogPrintln("WORKER URL "+analyticsURL)
                URL(analyticsURL)
            } catch (e: Exception) {
                MXTLogging.WrappedLogPrintln("ANALYTICS POST ATTEMPT FAILED EXCEPTION " + e.message)
                return Result.failure()
            }

            val bytesOfString: ByteArray = analyticsJSON.toByteArray()

            // Sets up a JSON POST with redirects turned off, so a redirect status comes back as
            // the response code instead of being followed.
            val urlConnection = try {
                val connection = url.openConnection() as HttpURLConnection
                connection.apply {
                    doInput = true
                    useCaches = false
                    doOutput = true
                    instanceFollowRedirects = false
                    requestMethod = "POST"
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Content-Type", "application/json")
                }
            } catch (e: Exception) {
                MXTLogging.WrappedLogPrintln("ANALYTICS POST ATTEMPT FAILED EXCEPTION")
                return Result.failure()
            }

            try {
                // The body is written first; reading inputStream afterwards sends the request and
                // waits for the response.
                val outputStream: OutputStream = urlConnection.outputStream
                val bufferedOutput = BufferedOutputStream(outputStream)
                bufferedOutput.write(bytesOfString)
                bufferedOutput.flush()
                bufferedOutput.close()

                // HttpURLConnection throws here for status codes of 400 or above, so those
                // responses go to the catch as failure.
                val inputStream = urlConnection.inputStream
                val streamReader = InputStreamReader(inputStream, Charsets.UTF_8)
                val bufferedReader = BufferedReader(streamReader)

                // The body is read to the end but not used beyond this method.
                val response = StringBuilder()
                var inputStr: String?
                while (bufferedReader.readLine().also { inputStr = it } != null) {
                    response.append(inputStr)
                }
                bufferedReader.close()

                // Only statuses that did not throw reach this point: 200 gives success, while
                // others such as 204 or 302 give retry.
                return if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                    response.setLength(0)
                    MXTLogging.WrappedLogPrintln("ANALYTICS POST ATTEMPT SUCCESS")
                    Result.success()
                } else {
                    MXTLogging.WrappedLogPrintln("ANALYTICS POST ATTEMPT FAILED RETRY")
                    Result.retry()
                }
            } catch (e: Exception) {
                MXTLogging.WrappedLogPrintln("ANALYTICS POST ATTEMPT FAILED EXCEPTION")
                return Result.failure()
            } finally {
                // Releases the stream and the connection whatever the outcome; an exception raised
                // here is logged and reported as failure.
                try {
                    val inputStream = urlConnection.inputStream
                    inputStream?.close()
                    urlConnection.disconnect()
                } catch (e: Exception) {
                    MXTLogging.WrappedLogPrintln("ANALYTICS POST ATTEMPT FAILED EXCEPTION " + e.message)
                    return Result.failure()
                }
            }
        }
    }

}
