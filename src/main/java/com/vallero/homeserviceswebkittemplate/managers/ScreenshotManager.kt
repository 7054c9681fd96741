/*
 * Captures the current frame of a GLSurfaceView, keeps it both as a bitmap and as a JPEG in app
 * storage, and shows it in ScreenshotActivity; it can also share or clear the result.
 * captureScreenshot shows a loading overlay and queues captureFromSurface on the GL thread, where
 * the pixels are read, converted and saved. Completion is then posted to the main looper, which
 * hides the overlay and starts the activity. A null view or a missing GL context hides the overlay
 * straight away.
 */
package com.vallero.homeserviceswebkittemplate.managers

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.opengl.GLException
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import com.afw.retail.R
import com.vallero.homeserviceswebkittemplate.base.WebkitApplication
import com.vallero.homeserviceswebkittemplate.shared.receivers.ScreenshotShareReceiver
import com.vallero.homeserviceswebkittemplate.shared.receivers.UIReceiver
import com.vallero.homeserviceswebkittemplate.visualizer.ScreenshotActivity
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.IntBuffer
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.opengles.GL10

object ScreenshotManager {

    /**
     * Written during capture on the GL thread and cleared by clearScreenshot. It is null before
     * any capture and when reading the pixels failed.
     */
    var screenshotBitmap: Bitmap? = null
        private set

    /**
     * Resolved on first use, which also creates the visualizer directory under filesDir. Each
     * capture overwrites this same path.
     */
    private val screenshotFile: File by lazy {
        val directory = File(WebkitApplication.instance.filesDir, "visualizer")
        directory.mkdirs()
        File(directory, "screenshot.jpg")
    }

    private fun createBitmapFromGl(x: Int, y: Int, w: Int, h: Int, gl: GL10): Bitmap? {
        // Both arrays hold w*h packed pixels, so a 1080x1920 surface needs about two million ints
        // in each.
        val bitmapBuffer = IntArray(w * h)
        val bitmapSource = IntArray(w * h)
        val intBuffer = IntBuffer.wrap(bitmapBuffer)
        intBuffer.position(0)

        try {
            gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer)
            // GL rows run bottom-up in RGBA order: flip the rows and swap the red and blue channels
            var offset1: Int
            var offset2: Int
            for (i in 0..h - 1) {
                offset1 = i * w
                // Row i goes to row h-1-i: with h = 3, row 0 lands in row 2 and row 1 stays where
                // it is.
                offset2 = (h - i - 1) * w
                for (j in 0..w - 1) {
                    val texturePixel = bitmapBuffer[offset1 + j]
                    val blue = texturePixel shr 16 and 0xff
                    val red = texturePixel shl 16 and 0x00ff0000
                    // On a little-endian device the int reads as 0xAABBGGRR. Keeping the alpha and
                    // green bytes and exchanging the lowest and third bytes gives 0xAARRGGBB,
                    // which is the order ARGB_8888 expects.
                    val pixel = texturePixel and 0xff00ff00.toInt() or red or blue
                    bitmapSource[offset2 + j] = pixel
                }
            }
        } catch (e: GLException) {
            Log.e("Screenshot", "createBitmapFromGLSurface: " + e.message, e)
            return null
        }

        return Bitmap.createBitmap(bitmapSource, w, h, Bitmap.Config.ARGB_8888)
    }

    private fun saveScreenshot() {
        // Flushed and closed in finally even if compress or the flush throws; their failures are
        // not rethrown. If the open fails the stream stays null and nothing is closed.
        var bufferedOutputStream: BufferedOutputStream? = null
        // Does nothing when no bitmap was captured. The JPEG is written at quality 90 out of 100.
        screenshotBitmap?.let { bitmap ->
            val file = screenshotFile
            try {
                bufferedOutputStream = BufferedOutputStream(FileOutputStream(file))
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bufferedOutputStream)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                runCatching { bufferedOutputStream?.flush() }
                runCatching { bufferedOutputStream?.close() }
            }
        }
    }

    private fun captureFromSurface(glSurfaceView: GLSurfaceView) {

        // Get the GL context assigned to the current thread
        val gl = (EGLContext.getEGL() as? EGL10)?.eglGetCurrentContext()?.gl as? GL10 ?: return UIReceiver.setLoadingOverlay(WebkitApplication.instance, false)

        // Reads the view's full size from the bottom-left origin. This has to run on the GL
        // thread, where the surface's context is current.
        screenshotBitmap = createBitmapFromGl(0, 0, glSurfaceView.width, glSurfaceView.height, gl)
        saveScreenshot()

        // Hiding the overlay and starting an activity need the main thread, so completion is
        // posted back from the GL thread.
        Handler(Looper.getMainLooper()).post { onCaptureComplete() }
    }

    private fun onCaptureComplete() {
        UIReceiver.setLoadingOverlay(WebkitApplication.instance, false)
        openScreenshotActivity()
    }

    private fun openScreenshotActivity() {
        WebkitApplication.instance
            .currentActivity
            ?.run {
                startActivity(Intent(this, ScreenshotActivity::class.java))
                // Fades the screenshot screen in, with no exit animation for the current one.
                overridePendingTransition(R.anim.dialog_alpha_in, 0)
            }
    }

    fun clearScreenshot() {
        screenshotBitmap = null
        // Touching screenshotFile here creates the directory if no capture has happened yet.
        screenshotFile.delete()
    }

    fun shareScreenshot() {
        WebkitApplication.instance
            .currentActivity?.let { currentActivity ->
                val contentUri =
                    FileProvider.getUriForFile(WebkitApplication.instance, "com.afw.retail", screenshotFile)
                val shareIntent = Intent(Intent.ACTION_SEND)
                    .apply {
                        type = "image/*"
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        putExtra(Intent.EXTRA_STREAM, contentUri)
                    }
                val pendingIntent = PendingIntent.getBroadcast(
                    currentActivity,
                    0,
                    Intent(currentActivity, ScreenshotShareReceiver::class.java),
                    PendingIntent.FLAG_MUTABLE
                )
                // The IntentSender fires the ScreenshotShareReceiver broadcast once a target is
                // chosen. FLAG_MUTABLE lets the chooser fill in the chosen component.
                val chooserIntent = Intent.createChooser(shareIntent, "Share To:", pendingIntent.intentSender)
                currentActivity.startActivity(chooserIntent)
            }
    }

    fun captureScreenshot(glSurfaceView: GLSurfaceView?) {
        UIReceiver.setLoadingOverlay(WebkitApplication.instance, true)
        // Without a view nothing is queued, so the overlay shown above is hidden at once.
        glSurfaceView?.let { glSurfaceView.queueEvent { captureFromSurface(glSurfaceView) } }
            ?: UIReceiver.setLoadingOverlay(WebkitApplication.instance, false)
    }
}
