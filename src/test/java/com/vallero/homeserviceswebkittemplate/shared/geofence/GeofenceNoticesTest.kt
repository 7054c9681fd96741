/*
 * Tests the geofence path from fetching fences to posting a store notice, under Robolectric. Setup
 * starts the test server, loads the release config, attaches services, grants fine location and
 * initializes GeofenceManager. Each test then calls fetchAt, which clears the Paper "fences" entry
 * and polls until a fetch writes it back, so it must run before any transition. transition parcels
 * a Fence's geofence into an enter broadcast. handle checks that the receiver scheduled
 * GeofenceMessageService and runs that service's work directly. State carries between steps
 * through Paper storage and the "templatePreferences" SharedPreferences, which hold registered
 * fence ids and dates keyed by fence id.
 */
package com.vallero.homeserviceswebkittemplate.shared.geofence

import android.Manifest
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.Geofence
import com.vallero.homeserviceswebkittemplate.config.AppConfig
import com.vallero.homeserviceswebkittemplate.config.AppServices
import com.vallero.homeserviceswebkittemplate.managers.GeofenceManager
import com.vallero.homeserviceswebkittemplate.managers.loadReleaseConfig
import geofences.Fence
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import testing.TestServer
import utils.putDate
import java.util.Date

/** Job 9 against the stand-in server: stores from StoreLocations.svc/getAll, then transitions to notices. */
@RunWith(RobolectricTestRunner::class)
class GeofenceNoticesTest {
    /**
     * Taken once per test instance; every helper below works on this same application.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read asks the application again; `!!` fails the test at once if the
     * service is absent.
     */
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Must match the preferences name the code under test writes to: "registeredFences" and the
     * per-fence dates are read from here.
     */
    private val prefs get() = app.getSharedPreferences("templatePreferences", Context.MODE_PRIVATE)

    @Before
    fun start() {
        TestServer.start()
        AppConfig.loadReleaseConfig(app)
        AppServices.attach(app)
        // Granted before GeofenceManager.init, so init already sees the permission as held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        GeofenceManager.init(app)
        // JobIntentService keeps its enqueuer (with an earlier test's JobScheduler) in a static map
        (JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** What LocationWorker does with a location; waits for the fetch and the registration on the main thread. */
    private fun fetchAt(latitude: Double, longitude: Double) {
        // Removing the entry first means the check below can only pass once this fetch has written
        // it, not a leftover from an earlier fetch.
        Paper.book().delete("fences")
        GeofenceManager.updateFences(app, Location("test").apply { this.latitude = latitude; this.longitude = longitude })
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, so roughly 5 seconds plus
        // idle time before giving up.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (Paper.book().contains("fences")) return
            Thread.sleep(10)
        }
        // Reached only if no round saw the "fences" key.
        throw AssertionError("no fences fetched")
    }

    /**
     * Null when nothing was registered, so a comparison with an expected set fails instead of
     * matching an empty set.
     */
    private fun registered() = prefs.getStringSet("registeredFences", null)

    /** A transition as Play Services sends it to the PendingIntent, through the receiver to the service's work. */
    private fun transition(fenceId: String) {
        // refresh() is called after id and radius are set and before geofence is read on the next
        // line.
        val fence = Fence().apply { id = fenceId; radius = 100f; refresh() }
        // The geofence is marshalled to bytes, and the list extra below carries these byte arrays.
        val geofence = Parcel.obtain().run { (fence.geofence as Parcelable).writeToParcel(this, 0); marshall() }
        // An explicit class, so the broadcast goes straight to GeofenceActionReceiver.
        val intent = Intent("com.vallero.geofence.GEOFENCE_EVENT").setClass(app, GeofenceActionReceiver::class.java)
            .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(geofence))
        handle(intent)
    }

    private fun handle(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
        // After the broadcast and an idle, the receiver must have enqueued work: pending job 88
        // has to name GeofenceMessageService.
        val job = app.getSystemService(JobScheduler::class.java)!!.getPendingJob(88)
        assertEquals(GeofenceMessageService::class.java.name, job?.service?.className)
        // Robolectric's JobScheduler keeps the job but runs no work: the service runs the intent it was given
        val service = Robolectric.buildService(GeofenceMessageService::class.java).create().get()
        // onHandleWork is not public, so it is reached by reflection and runs synchronously on the
        // test thread.
        GeofenceMessageService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }.invoke(service, intent)
    }

    @Test
    fun theFetchStoresEveryFenceAndRegistersThoseInTheBoxAroundTheLocationAndARoundWithNoFenceKeepsTheLast() {
        fetchAt(41.8781, -87.6298)
        val stored = Paper.book().read<List<Fence>>("fences")!!
        // Every stored fence comes back in server order, including the two outside the box.
        assertEquals(listOf("101", "102", "103", "201", "202"), stored.map { it.id })
        // The stored fence's radius, 150, survives refresh; transition builds its own fences with
        // 100.
        assertEquals(150f, stored[0].apply { refresh() }.geofence!!.radius)
        // 201 lies in the box's latitudes but west of it, 202 in its longitudes but south of it
        assertEquals(setOf("101", "102", "103"), registered())
        // A second fetch at a distant location leaves the earlier registered set unchanged.
        fetchAt(40.7128, -74.0060)
        assertEquals(setOf("101", "102", "103"), registered())
    }

    @Test
    fun aTransitionForAnOpenStorePostsItsLastMessageOnceADay() {
        // Blocks until the services' start has finished, before any fence work.
        AppServices.start().get()
        fetchAt(41.8781, -87.6298)
        transition("101")

        // The notification id is the fence id, 101.
        val posted = shadowOf(notifications).getNotification(101)
        assertEquals("You are near Downtown", posted.extras.getCharSequence(NotificationCompat.EXTRA_TITLE)?.toString())
        assertEquals("20% off patio sets", posted.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)?.toString())
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals("http://localhost:8181/store/deals", tap.getStringExtra("action"))
        // The four string extras are read in one pass and compared in order.
        assertEquals(listOf("5001", "html", "geofence.enter", "101"),
            listOf("messageId", "format", "screen", "content").map { tap.getStringExtra(it) })
        assertTrue(tap.getBooleanExtra("registerMessageEvent", false))

        // the Delivered event reached the server (AppServices runs its calls in order)
        AppServices.start().get()
        // The events sent for this device are read back from the server's data folder, keyed by
        // device id.
        val device = StubServer.JSON.readTree(TestServer.server.data.resolve("device/${AppServices.getDeviceId()}.json").toFile())
        assertEquals(listOf("Delivered", "5001", "101"), listOf("eventType", "messageId", "itemId").map { device["Events"][0][it].asText() })

        // After clearing the shade, a second enter for the same fence on the same day posts
        // nothing.
        notifications.cancelAll()
        transition("101")
        assertEquals(0, shadowOf(notifications).size())
    }

    @Test
    fun aNoticeShownOnAnotherDayOrForAnotherFenceDoesNotHoldOneBack() {
        fetchAt(41.8781, -87.6298)
        // 86,400,000 ms is 24 hours: fence 101's date is yesterday and 103's is today, and neither
        // holds back a notice for 101 now.
        prefs.edit().putDate("101", Date(System.currentTimeMillis() - 86_400_000)).putDate("103", Date()).apply()
        transition("101")
        assertEquals(1, shadowOf(notifications).size())
    }

    @Test
    fun anUnknownFenceAClosedStoreOrAnIntentWithNoEventPostsNothing() {
        fetchAt(41.8781, -87.6298)
        // 999 is not among the stored fences, 102 is stored but is a closed store, and the bare
        // intent carries no transition extras.
        transition("999")
        transition("102")
        handle(Intent(app, GeofenceActionReceiver::class.java))
        assertEquals(0, shadowOf(notifications).size())
    }
}
