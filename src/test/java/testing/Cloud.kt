package testing

import android.app.Activity
import android.os.Looper
import com.branotor.cloud.cdn.MXTAPIKey
import com.branotor.cloud.fragment.MXT3DCloudFragment
import com.branotor.cloud.interfaces.MXTCompletionHandler
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the 3D cloud SDK against the stand-in server, as the app does. */
object Cloud {
    const val API_KEY = "retail-app-key"

    fun key(apiKey: String = API_KEY) = MXTAPIKey().apply { APIKey = apiKey; useARCat = false }

    /** Initialize's answer: the success value or the failure. */
    fun register(key: MXTAPIKey = key()): Any {
        TestServer.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var result: Any? = null
        MXT3DCloudFragment.Initialize(activity, key, object : MXTCompletionHandler<Int, Exception, Int> {
            override fun OnSuccess(success: Int) { result = success }
            override fun OnFailure(failure: Exception) { result = failure }
        })
        return awaitMain { result }
    }

    /** Runs the main looper's due work until value() gives something. */
    fun <T> awaitMain(value: () -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
}
