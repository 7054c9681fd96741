/*
 * Drives the QR scanner screen under Robolectric. A shadow of CameraX's ImageAnalysis captures the
 * analyzer the screen registers, and the tests push decoded strings straight into that analyzer's
 * listener by reflection. Call openScanner first in each test: it grants the camera permission,
 * launches through the host's result path and waits until the shadow holds an analyzer, and detect
 * relies on that stored analyzer. The tests then check the tips text, the tutorial that starts on
 * the first run only, the error banner for a disallowed host, and the result returned for an
 * allowed one.
 */
package com.vallero.homeserviceswebkittemplate.shared.qrcode

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.camera.core.ImageAnalysis
import com.afw.retail.R
import com.vallero.homeserviceswebkittemplate.base.PermissionBaseActivity
import com.vallero.homeserviceswebkittemplate.shared.tutorial.QRTutorialActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor

/** Robolectric has no camera: this keeps the analyzer the scanner hands to CameraX, to give it what ML Kit detects. */
@Implements(ImageAnalysis::class)
class ShadowImageAnalysis {
    /**
     * While the shadow is active, this replaces ImageAnalysis.setAnalyzer. It ignores the
     * executor, so no frames are ever run on it.
     */
    @Implementation
    fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        ShadowImageAnalysis.analyzer = analyzer
    }

    /**
     * The analyzer lives in the companion, so every instance and every test shares it. openScanner
     * resets it to null before each launch so that an analyzer from an earlier activity is never
     * read.
     */
    companion object {
        var analyzer: ImageAnalysis.Analyzer? = null
    }
}

/**
 * The instrumentedPackages entry lets Robolectric apply the shadow to androidx.camera.core
 * classes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowImageAnalysis::class], instrumentedPackages = ["androidx.camera.core"])
class ScanQRCodeActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the scanner as the app does, with the camera permission granted, once CameraX has its analyzer. */
    private fun openScanner(): ScanQRCodeActivity {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val host = Robolectric.buildActivity(PermissionBaseActivity::class.java).setup().get()
        ScanQRCodeActivity.launchQRCodeActivity(host)
        val started = shadowOf(host).nextStartedActivityForResult
        // The scanner must be started for a result with request code 50. The same number is later
        // expected as the scanner's result code.
        assertEquals(50, started.requestCode)
        // Clears the recorded starts so that later nextStartedActivity checks see only what the
        // scanner itself launches.
        shadowOf(app).clearNextStartedActivities()
        ShadowImageAnalysis.analyzer = null
        val scanner = Robolectric.buildActivity(ScanQRCodeActivity::class.java, started.intent).setup().get()
        // Camera binding completes asynchronously. This loop polls up to 100 times at 50 ms each
        // (about 5 s), idling the main looper after each sleep, until setAnalyzer has run. If it
        // never runs, the method still returns and the later detect call fails.
        for (i in 1..100) if (ShadowImageAnalysis.analyzer == null) Thread.sleep(50).also { idle() }
        return scanner
    }

    /** What BarcodeAnalyzer does with each value ML Kit reads from a frame. */
    @Suppress("UNCHECKED_CAST")
    private fun detect(value: String) {
        // Reads the private barcodeListener field of the captured analyzer, so that analyzer must
        // be a BarcodeAnalyzer. Invoking the listener skips image analysis entirely.
        val listener = BarcodeAnalyzer::class.java.getDeclaredField("barcodeListener")
            .apply { isAccessible = true }.get(ShadowImageAnalysis.analyzer) as (String) -> Unit
        listener(value)
    }

    @Test
    fun opensWithItsTipsAndShowsTheQrTutorialOnItsFirstRunOnly() {
        val scanner = openScanner()
        val tips = scanner.findViewById<TextView>(R.id.qrTips).text.toString()
        assertEquals(app.resources.getStringArray(R.array.qr_tips).joinToString("\n"), tips)
        assertEquals(QRTutorialActivity::class.java.name, shadowOf(scanner).nextStartedActivity.component?.className)

        // A second scanner in the same test starts nothing, because the first-run record made by
        // the first open is still there.
        assertEquals(null, shadowOf(openScanner()).nextStartedActivity)
    }

    @Test
    fun anotherHostShowsTheErrorBannerAndScanningGoesOnToAnAllowedOne() {
        val scanner = openScanner()
        detect("https://other.example/p/1")
        // A running animation on scanningError is what marks the banner as shown. The screen stays
        // open so scanning can continue.
        assertNotNull(scanner.findViewById<View>(R.id.scanningError).animation)
        assertFalse(scanner.isFinishing)

        // Rejected values block further handling for a while. 6.5 s waits past that, so the next
        // value is processed.
        Thread.sleep(6500) // the validator's lock
        detect("qrstud.io/p/7")
        assertTrue(scanner.isFinishing)
        assertEquals(50, shadowOf(scanner).resultCode)
        assertEquals("https://qrstud.io/p/7", shadowOf(scanner).resultIntent.getStringExtra("QRCodeUrl"))
    }
}
