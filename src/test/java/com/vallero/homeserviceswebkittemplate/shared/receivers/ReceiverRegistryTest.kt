/*
 * Checks the broadcast-style receivers. A permission request sent before any requester exists is
 * held and handed to the next one that registers. UI events reach a UIReceiver on the main thread,
 * and only while it is registered. A deep link opened with no receiver waits until openPending.
 * register records each receiver so the After method unregisters all of them, keeping one test's
 * registration out of the next.
 */
package com.vallero.homeserviceswebkittemplate.shared.receivers

import android.Manifest
import android.os.Looper
import com.vallero.homeserviceswebkittemplate.shared.models.PermissionRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiverRegistryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val registered = mutableListOf<Any>()

    /**
     * Returns the same receiver it was given, so a test keeps the typed object while it is also
     * recorded for cleanup.
     */
    private fun <T : Any> register(receiver: T): T = receiver.also { it.register(context); registered += it }

    @After
    fun unregisterAll() = registered.forEach { it.unregister(context) }

    @Test
    fun aPermissionRequestSentBeforeRegistrationReachesTheNextRequester() {
        val received = mutableListOf<String>()
        val request = PermissionRequest(Manifest.permission.CAMERA, 7).apply {
            completionHandler = { permission, granted -> received += "$permission $granted" }
        }
        // No requester is registered yet, so the request has to be held rather than dropped for
        // the test to pass.
        PermissionRequester.request(context, request)
        val requester = object : PermissionRequester() {
            override fun onPermissionRequested(request: PermissionRequest) {
                request.completionHandler?.invoke(request.permission, true)
            }
        }
        // Registering delivers the held request at once. The override answers it as granted, so
        // the handler records "permission true".
        register(requester)
        // Delivered once: registering again brings nothing more.
        requester.unregister(context)
        requester.register(context)
        // Exactly one entry shows the held request was used up on its first delivery, so
        // registering again brought nothing.
        assertEquals(listOf("${Manifest.permission.CAMERA} true"), received)
    }

    @Test
    fun receiversGetWhatIsSentWhileRegisteredOnTheMainThread() {
        val events = mutableListOf<String>()
        val ui = register(object : UIReceiver() {
            override fun onLoadingChanged(tag: String?, show: Boolean) {
                events += "loading $show $tag ${Looper.myLooper() == Looper.getMainLooper()}"
            }
            override fun showMessage(message: String) {
                events += "message $message"
            }
        })
        UIReceiver.setLoadingOverlay(context, true, "Loading...")
        UIReceiver.showMessage(context, "Done")
        // Sent from a background thread. The expected entry reports the main looper, so the event
        // must be posted to the main thread rather than called inline.
        Thread { UIReceiver.setLoadingOverlay(context, false) }.apply { start(); join() }
        // Idling runs the posted callback before the receiver is unregistered below.
        shadowOf(Looper.getMainLooper()).idle()
        ui.unregister(context)
        // This is sent after unregistering, so it must not show up in events.
        UIReceiver.setLoadingOverlay(context, true)
        // With no tag given, the callback gets null, as the third entry shows.
        assertEquals(listOf("loading true Loading... true", "message Done", "loading false null true"), events)
    }

    @Test
    fun aDeepLinkWithNoReceiverWaitsForOpenPending() {
        val urls = mutableListOf<String?>()
        DeepLinkReceiver.open(context, "http://localhost:8181/store/a")
        register(object : DeepLinkReceiver() {
            override fun onUrlSelected(url: String?) {
                urls += url
            }
            override fun onRefresh() {}
        })
        // Registering alone does not deliver the waiting link.
        assertEquals(emptyList<String>(), urls)
        DeepLinkReceiver.openPending(context)
        // The second openPending delivers nothing more, since the list holds only a then b. The
        // open call that follows goes straight to the registered receiver.
        DeepLinkReceiver.openPending(context)
        DeepLinkReceiver.open(context, "http://localhost:8181/store/b")
        assertEquals(listOf("http://localhost:8181/store/a", "http://localhost:8181/store/b"), urls)
    }
}
