/*
 * Registers the SDK through the Cloud test helper in several ways and checks the catalog that
 * results, the failures a bad setup gives, and that posted analytics events reach the test server.
 * Cloud.register returns 100 on success or an Exception on failure. A failed registration must not
 * stop the next one from running.
 */
package com.branotor.cloud.fragment

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.branotor.cloud.analytics.MXTAnalyticsEventActionEnum
import com.branotor.cloud.cdn.AllMXTProducts
import com.branotor.cloud.cdn.MXTAPIKey
import com.branotor.cloud.cdn.VCAdapterSQLite
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import testing.Cloud
import testing.TestServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MXT3DCloudFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun apiKeyRegistersTheCatalogAndAWrongKeyFails() {
        assertEquals(100, Cloud.register())
        assertEquals(5, AllMXTProducts(app, Cloud.key()).size)

        val failure = Cloud.register(Cloud.key("not-a-key"))
        assertTrue(failure is Exception)
    }

    @Test
    fun withoutApiKeyTheCloudFrontCatalogRegisters() {
        val key = MXTAPIKey().apply { clientID = "acme"; clientAppID = "acme-retail" }
        assertEquals(100, Cloud.register(key))
        assertEquals(listOf("CH-OAK", "CH-WAL", "CU-GRY", "CU-BLU", "LA-001"), AllMXTProducts(app, key).map { it.sku })
    }

    @Test
    fun failedRegistrationsAreReportedAndTheNextOneRuns() {
        // A key whose discovery entry lacks the app and its endpoints
        assertTrue(Cloud.register(Cloud.key("unprovisioned-key")) is Exception)
        // An app that the CloudFront manifest lists no catalog for
        assertTrue(Cloud.register(MXTAPIKey().apply { clientID = "acme"; clientAppID = "acme-kiosk" }) is Exception)
        // A catalog that cannot be unpacked where it goes
        val inTheWay = File(VCAdapterSQLite.getDatabasePath(app), "acme-full-3.db")
        // A directory created under the catalog's file name keeps the catalog from being unpacked
        // there.
        assertTrue(inTheWay.mkdirs())
        assertTrue(Cloud.register(MXTAPIKey().apply { clientID = "acme"; clientAppID = "acme-retail" }) is Exception)
        // delete succeeds only on an empty directory, which this one is. The plain registration
        // after it must still return 100.
        inTheWay.delete()
        assertEquals(100, Cloud.register())
    }

    @Test
    fun postedEventsReachTheEventsEndpoint() {
        // A validated network for the worker's constraint
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        assertEquals(100, Cloud.register())

        MXT3DCloudFragment.PostAnalyticsEvent("AR", "Navigation", MXTAnalyticsEventActionEnum.VCEventActionSelect, "Exit", "")
        MXT3DCloudFragment.PostAnalyticsEventAddToCart(12.5F)
        // Advances the main looper's clock by 20 s, running any work queued or delayed within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))

        // The server keeps events per API key, one JSON object per line.
        val stored = File(TestServer.server.data.toFile(), "cloud/events/${Cloud.API_KEY}.jsonl")
        val events = Cloud.awaitMain { stored.takeIf { it.exists() }?.readLines()?.map(::JSONObject) }
        // Only the last two lines are compared, so events already in the file from elsewhere do
        // not matter. Those two must be these events, in the order they were posted.
        assertEquals(listOf("Exit", "Add to Cart"), events.map { it.getString("event_name") }.takeLast(2))
        assertEquals("12.5", events.last().getString("event_value"))
        assertEquals("select", events.last().getString("event_action"))
        assertEquals("acme-retail", events.last().getString("app_id"))
    }
}
