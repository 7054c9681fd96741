/*
 * Runs the launch flow as one Robolectric test: the launch intent's activity is taken through
 * create, start and resume, and the main looper runs two seconds of virtual time. The activity
 * that screen started is then built the same way. A walk over each view tree prints tab titles,
 * web pages with the heading the local server answers, and the background colours of named views;
 * a screenshot is saved only under native graphics mode.
 */
package testing

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.google.android.material.tabs.TabLayout
import com.mxt.mxt_ecomm_shared_android.views.TabBarItemView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import java.io.File
import java.net.URL
import java.time.Duration

/**
 * Starts the app as a launcher does (README: `mvn -B test -Dtest=StartApp`, the stand-in server running): the
 * manifest's launcher activity on the manifest's application (Test<AppName> first does what the providers do on a
 * device), 2 s of splash, then the next screen; prints what shows and saves a screenshot. Not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * The class is loaded by reflection from the intent's component, so the intent must be
     * explicit; a null component fails on the !!.
     */
    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent) =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("application: ${app.javaClass.name} (a ${app.javaClass.superclass.name})")
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("launcher intent: $launcher")
        val launch = start(launcher)
        show(launch)
        // Runs every main-looper task due within two seconds of virtual time, without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Only the first started intent is taken; if none was started, next is null and
        // start(next) throws.
        val next = shadowOf(launch).nextStartedActivity
        println("after 2 s: ${launch.javaClass.simpleName} finishing=${launch.isFinishing}, starts $next")
        val main = start(next)
        shadowOf(Looper.getMainLooper()).idle()
        show(main)
        // generateSequence ends at the first null, so this prints, in order, every further intent
        // main started.
        generateSequence { shadowOf(main).nextStartedActivity }.forEach { println("  and starts $it") }
        // Robolectric's native graphics (-Drobolectric.graphicsMode=NATIVE) exists for Linux x86_64, not Arm.
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) {
            println("screenshot: none (run with -Drobolectric.graphicsMode=NATIVE on x86_64 for one)")
            return
        }
        val root = main.window.decorView
        // A decor view with zero width or height makes createBitmap throw
        // IllegalArgumentException.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val file = File("target/start-screenshot.png")
        // PNG is lossless, so the quality argument 100 has no effect.
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath} (${shot.width}x${shot.height})")
    }

    private fun show(activity: Activity) {
        println("${activity.javaClass.name} shows:")
        fun walk(view: View) {
            // Views without an id get null as their name, so they print only if they are tab bars
            // or web views.
            val name = if (view.id == View.NO_ID) null else activity.resources.getResourceEntryName(view.id)
            when {
                // Each tab must carry a TabBarItemView with an item set, or the cast or the !!
                // throws.
                view is TabLayout -> println("  $name: tabs " + (0 until view.tabCount)
                    .map { (view.getTabAt(it)!!.customView as TabBarItemView).getTabBarItem()!!.title })
                view is WebView -> println("  $name: web page ${view.url} (" + page(view.url) + ")")
                // Masking with 0xFFFFFF drops alpha: 0xFF336699 prints #336699.
                name != null && view.background is ColorDrawable ->
                    println("  $name: background #%06X".format((view.background as ColorDrawable).color and 0xFFFFFF))
            }
            // Tab layouts are not entered, since their tabs were already printed from the tab
            // objects above.
            if (view is ViewGroup && view !is TabLayout) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
    }

    /** Robolectric's WebView fetches nothing: what the stand-in server answers for the page. */
    private fun page(url: String?): String = try {
        "heading: " + Regex("<h1>(.*?)</h1>").find(URL(url).readText())?.groupValues?.get(1)
    } catch (e: Exception) {
        "not answered ($e): start the stand-in server first"
    }
}
