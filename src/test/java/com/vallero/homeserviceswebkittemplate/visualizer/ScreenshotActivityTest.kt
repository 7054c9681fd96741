/*
 * Exercises the screenshot flow without a GL context. capture fakes glReadPixels on a mocked GL10
 * and calls ScreenshotManager's private steps by reflection, in order: build the bitmap, store it
 * in screenshotBitmap, save it, complete. The screenshot screen is then started. The first test
 * opens that screen, checks the image is upright, follows share through the chooser to a content
 * uri that decodes, and checks that cancel clears the bitmap and deletes the file. The second
 * checks that a capture with no AR view leaves no LoadingView over the content.
 */
package com.vallero.homeserviceswebkittemplate.visualizer

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.FileProvider
import com.afw.retail.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.mxt.mxt_ecomm_shared_android.views.LoadingView
import com.vallero.homeserviceswebkittemplate.managers.ScreenshotManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.eq
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.Screens
import java.io.File
import java.nio.IntBuffer
import javax.microedition.khronos.opengles.GL10

/** Job 20: the AR view's frame is captured, shown, shared through the FileProvider, or cancelled. */
@RunWith(RobolectricTestRunner::class)
class ScreenshotActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Finds the method by name alone, so the name must be unique among ScreenshotManager's
     * declared methods. It is invoked with the ScreenshotManager object as the receiver.
     */
    private fun call(name: String, vararg args: Any?) =
        ScreenshotManager::class.java.declaredMethods.single { it.name == name }.apply { isAccessible = true }.invoke(ScreenshotManager, *args)

    /**
     * What captureFromSurface does on the GL thread once it has EGL's current context (native, not on this host):
     * the frame read from GL (2 x 2, GL's bottom row red, top row blue) made a bitmap, saved, and the screen opened.
     */
    private fun capture() {
        // The answer fills the buffer argument (index 6) only for a 2 x 2 RGBA read at the origin.
        // Any other read leaves the buffer untouched.
        val gl = mock(GL10::class.java)
        // RGBA bytes as ints (little-endian): red 0xff0000ff, blue 0xffff0000
        doAnswer { (it.arguments[6] as IntBuffer).put(intArrayOf(0xff0000ff.toInt(), 0xff0000ff.toInt(), 0xffff0000.toInt(), 0xffff0000.toInt())) }
            .`when`(gl).glReadPixels(eq(0), eq(0), eq(2), eq(2), eq(GL10.GL_RGBA), eq(GL10.GL_UNSIGNED_BYTE), any())
        // The field is set with a null receiver, as a static. The built bitmap is in place before
        // the save and completion steps run.
        ScreenshotManager::class.java.getDeclaredField("screenshotBitmap").apply { isAccessible = true }.set(null, call("createBitmapFromGl", 0, 0, 2, 2, gl))
        call("saveScreenshot")
        call("onCaptureComplete")
    }

    @Test
    fun theFrameIsShownUprightSharedThroughTheFileProviderAndCancelDeletesIt() {
        Screens.screen()
        capture()
        // This is the intent the completion step started.
        val started = Screens.started()
        val screen = Screens.open(ScreenshotActivity::class.java, started)
        val shown = (screen.findViewById<ImageView>(R.id.screenshotImage).drawable as BitmapDrawable).bitmap
        // GL rows run bottom-up, so an upright image has blue on top: (1,0) is in the top row and
        // (0,1) in the bottom row.
        assertEquals(listOf(Color.BLUE, Color.RED), listOf(shown.getPixel(1, 0), shown.getPixel(0, 1)))

        screen.findViewById<ImageView>(R.id.shareScreenshot).performClick()
        val chooser = Screens.started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The authority is the app's package name, and the path maps to
        // files/visualizer/screenshot.jpg, the file checked after cancel.
        assertEquals("content://com.afw.retail/visualizer/screenshot.jpg", uri.toString())
        val logged = Screens.chooseShareTarget(chooser)
        // The bundle that chooseShareTarget returns is what was logged: the chosen target's
        // package as the method, Screenshot as the content type.
        assertEquals("com.example.mail" to "Screenshot", logged.getString(FirebaseAnalytics.Param.METHOD) to logged.getString(FirebaseAnalytics.Param.CONTENT_TYPE))
        // the manifest's provider, as a device would have started it
        Robolectric.buildContentProvider(FileProvider::class.java).create(app.packageManager.resolveContentProvider("com.afw.retail", PackageManager.GET_META_DATA)!!)
        val jpeg = BitmapFactory.decodeStream(app.contentResolver.openInputStream(uri))
        // The saved JPEG keeps the 2 x 2 size of the captured frame.
        assertEquals(2 to 2, jpeg.width to jpeg.height)

        screen.findViewById<ImageView>(R.id.cancelShare).performClick()
        assertTrue(screen.isFinishing)
        // Cancel clears the stored bitmap as well as deleting the saved file.
        assertNull(ScreenshotManager.screenshotBitmap)
        assertFalse(File(app.filesDir, "visualizer/screenshot.jpg").exists())
    }

    @Test
    fun aShareBeforeTheARViewIsUpLeavesNoLoadingOverlay() {
        val content = Screens.screen().findViewById<ViewGroup>(android.R.id.content)
        // Passes null where the AR view would be.
        ScreenshotManager.captureScreenshot(null)
        assertTrue((0 until content.childCount).none { content.getChildAt(it) is LoadingView })
    }
}
