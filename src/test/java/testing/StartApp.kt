package testing

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * Starts the app as a launcher does (README: `mvn -B test -Dtest=StartApp`), with the stand-in server already
 * running: the launcher activity the manifest names, on the application the tests run (the manifest's, after the
 * host steps a device does for it), 2 s of splash, then what the next screen shows. Not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Suppress("UNCHECKED_CAST")
    private fun activity(intent: Intent) = Class.forName(intent.component!!.className) as Class<out android.app.Activity>

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("application: ${app.javaClass.name} (manifest: ${app.applicationInfo.className})")
        println("launcher intent: $launcher")
        val launch = Robolectric.buildActivity(activity(launcher), launcher).setup().get()
        show(launch, "t=0")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val next = shadowOf(launch).nextStartedActivity
        println("t=2s: ${launch.javaClass.simpleName} finishing=${launch.isFinishing}, starts ${next.component!!.className}")
        val main = Robolectric.buildActivity(activity(next), next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        show(main, "then")
        generateSequence { shadowOf(main).nextStartedActivity }.forEach { println("  it also starts: $it") }
        screenshot(main, File("target/start-screenshot.png"))
    }

    private fun show(activity: android.app.Activity, time: String) {
        println("$time: ${activity.javaClass.name} shows")
        fun walk(view: View, depth: Int) {
            val what = when (view) {
                is TabLayout -> "tabs " + (0 until view.tabCount).map { i ->
                    (view.getTabAt(i)!!.customView as ViewGroup).let { tab ->
                        (0 until tab.childCount).map { tab.getChildAt(it) }.filterIsInstance<TextView>().first().text
                    }
                }
                is WebView -> "web page " + view.url + " (" + status(view.url) + ")"
                else -> if (view.background is ColorDrawable && view.id != View.NO_ID) "background #%06X".format(
                    (view.background as ColorDrawable).color and 0xFFFFFF) else null
            }
            if (what != null && view.isShown) println("  ".repeat(depth) + "${view.javaClass.simpleName} " +
                (if (view.id != View.NO_ID) activity.resources.getResourceEntryName(view.id) + ": " else "") + what)
            if (view is ViewGroup && view !is TabLayout) (0 until view.childCount).forEach { walk(view.getChildAt(it), depth + 1) }
        }
        walk(activity.window.decorView, 1)
    }

    /** What the stand-in server answers for the page the WebView loads (Robolectric's WebView fetches nothing). */
    private fun status(url: String?): String = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        val html = connection.inputStream.use { String(it.readBytes()) }
        "HTTP ${connection.responseCode}, " + Regex("<h1>(.*?)</h1>").find(html)?.groupValues?.get(1)
    } catch (e: Exception) {
        "not answered: $e; start the stand-in server first"
    }

    private fun screenshot(activity: android.app.Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
    }
}
