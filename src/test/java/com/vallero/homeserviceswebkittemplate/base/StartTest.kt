/*
 * Drives the app's screens under Robolectric: launcher start, tab taps, deep links, push taps,
 * inbox results and links delivered while paused. Each test checks what the main web view loads or
 * which screen is started next. Work is posted to the paused main looper, so every step that posts
 * must idle it, or advance its clock, before its effect is checked. started drains the shadow's
 * queue of started intents, so tests call it to throw away earlier intents before the one they
 * want. Tests share process-wide state such as AppConfig and the test server, and ARManager's
 * initialized flag is reset by reflection where a test needs a fresh catalog session.
 */
package com.vallero.homeserviceswebkittemplate.base

import android.Manifest
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.vallero.homeserviceswebkittemplate.config.AppConfig
import com.vallero.homeserviceswebkittemplate.config.AppServices
import com.vallero.homeserviceswebkittemplate.managers.ARManager
import com.vallero.homeserviceswebkittemplate.shared.inbox.InboxActivity
import com.vallero.homeserviceswebkittemplate.shared.models.visualizer.VisualizerProductInformation
import com.vallero.homeserviceswebkittemplate.shared.more.MoreActivity
import com.vallero.homeserviceswebkittemplate.shared.more.WebViewActivity
import com.vallero.homeserviceswebkittemplate.shared.qrcode.ScanQRCodeActivity
import com.vallero.homeserviceswebkittemplate.shared.receivers.DeepLinkReceiver
import com.vallero.homeserviceswebkittemplate.shared.receivers.InboxListener
import com.vallero.homeserviceswebkittemplate.shared.receivers.ReceiverRegistry
import com.vallero.homeserviceswebkittemplate.shared.tutorial.TutorialActivity
import com.vallero.homeserviceswebkittemplate.views.ViewIds
import com.vallero.homeserviceswebkittemplate.visualizer.VisualizerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import testing.Cloud
import testing.Screens
import testing.TestServer
import utils.putPushReadExtras
import java.net.CookieHandler
import java.net.CookieManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * The application Robolectric built for this test; its package manager and its permission
     * shadow are used below.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Runs the tasks on the main looper that are due at the current clock time; delayed tasks need
     * idleFor instead.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Last URL the main screen's web view was asked to load, as recorded by the WebView shadow.
     */
    private fun loaded(main: MainActivity) = shadowOf(main.findViewById<WebView>(ViewIds.webView)).lastLoadedUrl

    /** What the screen started, most recent first. */
    private fun started(main: MainActivity) = generateSequence { shadowOf(main).nextStartedActivity }.toList()

    /**
     * The splash delays its hand-off on the main looper. Advancing the clock two seconds lets it
     * finish and start its next intent. MainActivity is then built from that intent, so the tabs
     * and home page come through the same start path a device takes.
     */
    @Test
    fun launcherShowsTheSplashThenTheTabsAndTheHomePage() {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, launcher).setup().get()
        // The cast throws unless the splash layout's background is a ColorDrawable; its color must
        // be the configured background color.
        assertEquals(AppConfig.get().backgroundColor, (launch.findViewById<View>(ViewIds.launchLayout).background as ColorDrawable).color)
        // idleFor moves the paused clock forward, so the delayed hand-off runs without a real
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(launch.isFinishing)
        val next = shadowOf(launch).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        idle()
        val tabs = main.findViewById<TabLayout>(ViewIds.tabLayout)
        // Five tabs; eachTabDoesItsJob relies on positions 0 to 4 existing.
        assertEquals(5, tabs.tabCount)
        assertEquals(AppConfig.get().homeUrl, loaded(main))
        // java.net connections keep cookies
        assertTrue(CookieHandler.getDefault() is CookieManager)
        // The location request sent in onStart reaches the system once the screen resumes; first start: the tutorial.
        val request = shadowOf(main).nextStartedActivityForResult
        // The permission request shows up as an activity started for result with request code 22.
        assertEquals(22, request.requestCode)
        // Fine location is the only permission in that request, read from the platform's extra for
        // requested permission names.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION),
            request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.toList())
        // The tutorial need not be the most recent start, so its intent is accepted anywhere in
        // the drained queue.
        assertTrue(started(main).any { it.component?.className == TutorialActivity::class.java.name })

        // The launcher's intent again, on the running task, closes itself.
        val again = Robolectric.buildActivity(LaunchActivity::class.java, launcher)
        // The second splash is marked as not the task root before setup. It must then finish at
        // once instead of showing the splash again.
        shadowOf(again.get()).setIsTaskRoot(false)
        assertTrue(again.setup().get().isFinishing)
    }

    /**
     * Each tab position is checked in order 0 to 4. Camera permission is granted before the screen
     * starts, and with it the scan tab is expected to start ScanQRCodeActivity.
     */
    @Test
    fun eachTabDoesItsJob() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Drains the intents started during setup, so each tap's first() is that tap's own intent.
        started(main)
        val tabs = main.findViewById<TabLayout>(ViewIds.tabLayout)
        // Selects the tab, runs the work it posted, and returns the newest intent the screen
        // started. first() throws if the tab started nothing.
        fun tap(position: Int): Intent {
            tabs.getTabAt(position)!!.select()
            idle()
            return started(main).first()
        }
        assertEquals(InboxActivity::class.java.name, tap(0).component!!.className)
        assertEquals(ScanQRCodeActivity::class.java.name, tap(1).component!!.className)
        // The share tab starts a chooser. Its wrapped EXTRA_INTENT carries the home URL joined to
        // the configured share parameters by a question mark.
        val chooser = tap(2)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(AppConfig.get().homeUrl + "?" + AppConfig.get().shareParameters, share.getStringExtra(Intent.EXTRA_TEXT))
        // The bundle returned for the chosen target must carry that package name as METHOD and
        // Website as CONTENT_TYPE.
        val logged = Screens.chooseShareTarget(chooser)
        assertEquals("com.example.mail" to "Website", logged.getString(FirebaseAnalytics.Param.METHOD) to logged.getString(FirebaseAnalytics.Param.CONTENT_TYPE))
        // The AR tab loads its URL in the same web view instead of starting a screen, so it is
        // checked through loaded.
        tabs.getTabAt(3)!!.select()
        assertEquals(AppConfig.get().arProductsUrl, loaded(main))
        tabs.getTabAt(4)!!.select()
        // More is started for result, with request code 44.
        val more = shadowOf(main).nextStartedActivityForResult
        assertEquals(MoreActivity::class.java.name, more.intent.component!!.className)
        assertEquals(44, more.requestCode)
        // More's 44 (a page there asked for it) reloads the main page.
        shadowOf(main).receiveResult(more.intent, 44, null)
        // The result is sent with code 44 and no data intent, and that alone must cause exactly
        // one reload of the main web view.
        assertEquals(1, shadowOf(main.findViewById<WebView>(ViewIds.webView)).reloadInvocations)
    }

    /**
     * One MainActivity goes through these entries in order: a catalog deep link through the
     * splash, a push tap, an inbox result, a link on another host, and a link delivered while
     * paused. The last step depends on the earlier ones having run first.
     */
    @Test
    fun deepLinksAndNotificationTapsOpenTheirPlaceAndPostTheirEvent() {
        // The stand-in server up since the app's start (the device registered); ARCore and the camera allowed.
        TestServer.start()
        // get() blocks until app services have started, so the device is known to the server
        // before the push read event is posted for it.
        AppServices.start().get()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        Screens.installArCore()
        // A catalog link from another app comes through the splash, and opens the product in AR.
        ARManager::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        // The link's query carries a product id and a sku. The visualizer must receive the product
        // with the CH-OAK sku.
        val link = Uri.parse("https://catalog.retailer.example/product?id=W100&sku=CH-OAK")
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // MainActivity is built from the intent the splash started, so the link travels through
        // that hand-off.
        val controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launch).nextStartedActivity).setup()
        val main = controller.get()
        // The visualizer start comes after asynchronous catalog work, so the lookup is retried
        // until it finds that intent.
        val ar = Cloud.awaitMain { started(main).firstOrNull { it.component?.className == VisualizerActivity::class.java.name } }
        assertEquals("CH-OAK", (ar.getSerializableExtra("vcProductInfo") as VisualizerProductInformation).product?.sku)

        // A push tap on a store page loads it, and tells the messaging API it was read.
        val page = AppConfig.get().siteUrl + "product/W100"
        // The push tap reaches the running screen through newIntent. Its messageId m-7 ties the
        // later server event to this tap.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("action", page)
            .putExtra("messageId", "m-7").apply { putPushReadExtras() })
        idle()
        assertEquals(page, loaded(main))
        // The server keeps one JSON file per device, named by device id, in its data directory.
        val device = TestServer.server.data.resolve("device/${AppServices.getDeviceId()}.json").toFile()
        // The event is posted off the main thread, so the file is read again until an event with
        // messageId m-7 appears.
        val event = Cloud.awaitMain { StubServer.JSON.readTree(device)["Events"]?.lastOrNull { it["messageId"]?.asText() == "m-7" } }
        assertEquals("Read", event["eventType"].asText())
        assertEquals("Push", event["messageType"].asText())

        // The inbox hands back a message's link (result 49): it opens in the page.
        InboxActivity.start(main)
        // Result code 49 with an action extra: that URL, query included, must load in the main web
        // view.
        shadowOf(main).receiveResult(Intent(main, InboxActivity::class.java), 49, Intent().putExtra("action", page + "?from=inbox"))
        // A short clock advance lets a delayed load run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("$page?from=inbox", loaded(main))

        // A link on another host opens in its own screen.
        started(main)
        // An action with no scheme on a host other than the site's. It must open in
        // WebViewActivity, started for result, with https added to its url extra.
        controller.newIntent(Intent().putExtra("action", "www.example.org/help"))
        val other = shadowOf(main).nextStartedActivityForResult
        assertEquals(WebViewActivity::class.java.name, other.intent.component!!.className)
        assertEquals("https://www.example.org/help", other.intent.getStringExtra("url"))

        // After an inbox event, a link handed over while the screen is away opens on its next resume
        // (the catalog link it started with held back only that first one).
        ReceiverRegistry.send(InboxListener::class.java) { it.onInboxEvent() }
        // The link is sent while the screen is paused. It must load only after resume and a
        // half-second clock advance.
        controller.pause()
        DeepLinkReceiver.open(main, "$page?from=later")
        controller.resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("$page?from=later", loaded(main))
    }

    /**
     * A catalog link that arrives while the screen is paused must leave the loaded page alone
     * until the screen resumes.
     */
    @Test
    fun aCatalogLinkThatComesWhileTheScreenIsPausedWaitsForItsResume() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val page = AppConfig.get().siteUrl + "product/W100"
        // Loads a known page first, so an unchanged last URL shows the paused link was held back.
        main.findViewById<WebView>(ViewIds.webView).loadUrl(page)
        controller.pause()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://catalog.retailer.example/all")))
        idle()
        // Still paused after idling: the page loaded before the pause remains the last one.
        assertEquals(page, loaded(main))
        // resumed, the whole catalog opens
        controller.resume()
        idle()
        // After resume, the catalog's all link loads the configured start URL, not the link
        // itself.
        assertEquals(AppConfig.get().startUrl, loaded(main))
    }
}
