/*
 * Tests the inbox screen against the test server. store writes this device's message list as JSON
 * into the server's data folder. open builds InboxActivity and idles the main looper so the fetch
 * result is delivered. rows measures and lays out the list and reads each row's text. setUp runs
 * AsyncTask work inline, starts services, clears InboxManager's static inbox by reflection and
 * resets its fetching and loaded flags, so each test begins with no earlier fetch. The tests cover
 * the unread and earlier sections, tap and long-press, the main tab's badge, swipe refresh and the
 * empty placeholder.
 */
package com.vallero.homeserviceswebkittemplate.shared.inbox

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afw.retail.R
import com.google.android.material.tabs.TabLayout
import com.mxt.mxt_ecomm_shared_android.models.request.EventType
import com.vallero.homeserviceswebkittemplate.base.LaunchActivity
import com.vallero.homeserviceswebkittemplate.base.MainActivity
import com.vallero.homeserviceswebkittemplate.config.AppServices
import com.vallero.homeserviceswebkittemplate.managers.InboxManager
import com.vallero.homeserviceswebkittemplate.shared.enums.ARLaunchType
import com.vallero.homeserviceswebkittemplate.views.ViewIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import stubserver.StubServer
import testing.TestServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InboxActivityTest {
    /**
     * Started in a property initializer, so before setUp; store uses its data folder.
     */
    private val server = TestServer.start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Seconds, because CreatedDate and ExpirationDate below are epoch seconds.
     */
    private val hour = 3600L

    @Before
    fun setUp() {
        // the inbox is fetched on the calling thread; its result is posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // Blocks until the start completes, before any test reads the device id or opens the
        // inbox.
        AppServices.start().get()
        // a fresh inbox for this test's application, which has not fetched yet
        InboxManager::class.java.getDeclaredField("inbox").apply { isAccessible = true }.set(null, null)
        InboxManager.initialize(app)
        // Reset together with the inbox, so no flag from an earlier test in the same process
        // carries over.
        InboxManager.setFetching(false)
        InboxManager.setLoaded(false)
    }

    /** Stores this device's messages on the stand-in server: batch id to hours since creation. */
    private fun store(vararg messages: Pair<Long, Long>) {
        // Epoch seconds. For example, an age of 30 gives a CreatedDate 108,000 seconds before now,
        // and every message expires 86,400 seconds from now.
        val now = System.currentTimeMillis() / 1000
        val file = server.data.resolve("inbox/${AppServices.getDeviceId()}.json").toFile()
        // Creates the inbox folder so the first write succeeds.
        file.parentFile.mkdirs()
        StubServer.JSON.writeValue(file, messages.map { (id, age) ->
            mapOf("BatchId" to id, "Subject" to "Subject $id", "Body" to "Body $id", "Action" to "https://retailer.example/p/$id",
                "CreatedDate" to now - age * hour, "ExpirationDate" to now + 24 * hour)
        })
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() runs the activity through resume; the idle afterwards delivers the fetch result that
     * was posted to the main looper.
     */
    private fun open() = Robolectric.buildActivity(InboxActivity::class.java).setup().also { idle() }.get()

    /** The texts of the list's rows: a header's title and badge, a message's subject, or the placeholder. */
    private fun rows(activity: InboxActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(ViewIds.inboxList)
        // A RecyclerView has no child rows until it is measured and laid out; 1080×4000 is enough
        // room for every row these tests expect, so childCount covers them all.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        // A visible badge gives "title (badge)"; otherwise the row's title is used, or the row
        // itself as a TextView for the placeholder.
        return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            row.findViewById<TextView>(R.id.badge)?.takeIf { it.visibility == View.VISIBLE }
                ?.let { "${row.findViewById<TextView>(R.id.tutTitle).text} (${it.text})" }
                ?: (row.findViewById<TextView>(R.id.tutTitle) ?: row as TextView).text.toString()
        }
    }

    @Test
    fun fetchesIntoTheDatabaseListsUnreadAndReadAndTapReadsTheMessage() {
        store(1L to 1L, 2L to 2L, 3L to 30L)
        val activity = open()
        assertEquals(listOf(1L, 2L, 3L), InboxManager.messages.map { it.batchId })
        // All three messages are unread, so there is one header with a count of 3.
        assertEquals(listOf("New Messages (3)", "Subject 1", "Subject 2", "Subject 3"), rows(activity))

        // Once it is read, message 3 moves under "Earlier Messages" in a newly opened inbox.
        InboxManager.markRead(InboxManager.messages.single { it.batchId == 3L })
        val again = open()
        assertEquals(listOf("New Messages (2)", "Subject 1", "Subject 2", "Earlier Messages", "Subject 3"), rows(again))

        // Child 1 is the first message row after the header, "Subject 1".
        again.findViewById<RecyclerView>(ViewIds.inboxList).getChildAt(1).performClick()
        assertTrue(again.isFinishing)
        // The result code and the returned extras carry the message's action and launch type back
        // to the caller.
        assertEquals(49, shadowOf(again).resultCode)
        assertEquals("https://retailer.example/p/1", shadowOf(again).resultIntent.getStringExtra("action"))
        assertEquals(ARLaunchType.Message, shadowOf(again).resultIntent.getSerializableExtra("launchType"))
        assertTrue(InboxManager.messages.single { it.batchId == 1L }.read)
        // A lambda, so each call reads the file again and the loop below sees new events.
        val events = { StubServer.JSON.readTree(server.data.resolve("device/${AppServices.getDeviceId()}.json").toFile())["Events"] }
        val deadline = System.currentTimeMillis() + 5000
        // Polls for up to 5 seconds until two events exist: first the read of batch 3, then the
        // tap on batch 1.
        while (events()?.size() != 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(listOf(3, 1), events().map { it["batchId"].asInt() })
        assertEquals(EventType.Read.name, events()[1]["eventType"].asText())
    }

    @Test
    fun theInboxTabShowsTheUnreadCountFromTheStartAndOneLessOnceOneIsRead() {
        store(1L to 1L, 2L to 2L)
        // the fetch that the app's start sends, which ends during the splash
        InboxManager.fetch()
        // The package's launch intent starts LaunchActivity as the app's own start would.
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        // Advancing the main-looper clock by 2 seconds lets the splash's delayed start run, so the
        // next started activity is MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
        val tab = main.findViewById<TabLayout>(ViewIds.tabLayout).getTabAt(0)!!.customView as ViewGroup
        // Child 2 of the first tab's custom view is the badge; the lambda returns null while it is
        // hidden.
        val badge = { (tab.getChildAt(2) as TextView).takeIf { it.visibility == View.VISIBLE }?.text?.toString() }
        assertEquals("2", badge())

        InboxActivity.start(main)
        val inbox = open()
        // rows lays out the list first, so child 1 exists; it is the first message.
        inbox.findViewById<RecyclerView>(ViewIds.inboxList).also { rows(inbox) }.getChildAt(1).performClick()
        // Hands the inbox's result to MainActivity as an activity result would be delivered; the
        // badge then drops from 2 to 1.
        shadowOf(main).receiveResult(Intent(main, InboxActivity::class.java), shadowOf(inbox).resultCode, shadowOf(inbox).resultIntent)
        assertEquals("1", badge())
    }

    @Test
    fun longPressHidesTheMessageOnceConfirmed() {
        store(1L to 1L, 2L to 2L)
        val activity = open()
        // Child 2 is the second message row, "Subject 2".
        val row = activity.findViewById<RecyclerView>(ViewIds.inboxList).also { rows(activity) }.getChildAt(2)
        // a press held past the long-press time, then let go: the message stays and the inbox stays open
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // A second of looper time passes the long-press timeout while the press is held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        row.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1f, 1f, 0))
        idle()
        assertFalse(activity.isFinishing)
        // Nothing is removed until the dialog is confirmed.
        assertEquals(2, InboxManager.messages.size)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf(1L), InboxManager.messages.map { it.batchId })
        assertEquals(listOf("New Messages (1)", "Subject 1"), rows(activity))
    }

    @Test
    fun swipeRefreshFetchesNewMessagesAndStopsTheSpinner() {
        store(1L to 1L)
        val activity = open()
        // Batch 4, age 0, is added after the first fetch, so only the refresh can bring it in.
        store(1L to 1L, 4L to 0L)
        val swipe = activity.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)
        // what the layout's pull gesture ends in (its animation does not run here): the spinner and the listener
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
        // The refresh's fetch turns the spinner off once its result is delivered.
        assertFalse(swipe.isRefreshing)
        // Rows run newest first, so message 4 (age 0) comes before message 1 (age 1).
        assertEquals(listOf("New Messages (2)", "Subject 4", "Subject 1"), rows(activity))
    }

    @Test
    fun anEmptyInboxShowsThePlaceholder() {
        // Nothing is stored for this device, so the fetch loads an empty list and the list shows
        // the section header and the placeholder.
        val activity = open()
        assertTrue(InboxManager.isLoaded)
        assertFalse(activity.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing)
        assertEquals(listOf("Earlier Messages", "No messages"), rows(activity))
    }
}
