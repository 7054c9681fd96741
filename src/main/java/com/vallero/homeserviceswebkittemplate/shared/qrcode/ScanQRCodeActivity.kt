/*
 * Runs the camera screen that scans QR codes and returns the first value that passes validation to
 * the caller. launchQRCodeActivity first obtains the camera permission and then starts the screen
 * for a result. Once the camera provider is ready, onResume binds preview and analysis to the back
 * camera. Frames go to BarcodeAnalyzer on a single-thread executor, and each detected value is
 * handed to QRValidator while scanInProgress guards against overlap. A valid value ends the
 * activity with result code 50, while an error replays the scan-line animation.
 */
package com.vallero.homeserviceswebkittemplate.shared.qrcode

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.BulletSpan
import android.util.Log
import android.util.SparseIntArray
import android.view.Surface
import android.view.View
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider

import com.afw.retail.R
import com.google.common.util.concurrent.ListenableFuture
import com.vallero.homeserviceswebkittemplate.base.PermissionBaseActivity
import com.vallero.homeserviceswebkittemplate.qecode.QRValidator
import com.vallero.homeserviceswebkittemplate.shared.models.PermissionRequest
import com.vallero.homeserviceswebkittemplate.shared.receivers.PermissionRequester
import com.vallero.homeserviceswebkittemplate.shared.tutorial.QRTutorialActivity
import com.vallero.homeserviceswebkittemplate.shared.viewmodel.ScanViewModel
import com.branotor.cloud.analytics.MXTAnalyticsEventActionEnum
import com.branotor.cloud.fragment.MXT3DCloudFragment
import app.ui.binding.CameraScanBinding
import com.vallero.homeserviceswebkittemplate.views.ViewIds
import utils.TintedAlertDialogBuilder

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class ScanQRCodeActivity : PermissionBaseActivity() {
    private lateinit var binding: CameraScanBinding
    /**
     * Set while a detected value is validated and cleared once the validation returns. While it is
     * set, every other detection is dropped, so only one validation ever runs at a time.
     */
    private val scanInProgress = AtomicBoolean(false)
    /**
     * A single thread runs every analyzer call in turn, off the main thread. bindCamera reads
     * whichever executor is current when it sets the analyzer, so this must be replaced before
     * rebinding.
     */
    private var analysisExecutor = Executors.newSingleThreadExecutor()

    companion object {
        private fun showDeniedToast(act: Activity) {
            Toast.makeText(act, "Permission denied", Toast.LENGTH_SHORT).show()
        }

        // Opens the system page with this app's details, where the user can grant the camera
        // permission by hand. The flags start it in a new task that is kept out of history and
        // recents.
        private fun openAppSettings(act: Activity) {
            val intent = Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                addCategory(Intent.CATEGORY_DEFAULT)
                data = Uri.parse("package:" + act.packageName)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            }
            act.startActivity(intent)
        }

        private val rotationByIndex = SparseIntArray().apply {
            append(Surface.ROTATION_0, 90)
            append(Surface.ROTATION_90, 0)
            append(Surface.ROTATION_180, 270)
            append(Surface.ROTATION_270, 180)
        }

        // Replayed each time validation reports an error. The line moves down by its own height
        // over 300 ms. A second translation by minus its height starts at 5700 ms and also lasts
        // 300 ms. The height is read at call time, so a view not yet laid out has height 0 and
        // does not move.
        private fun startScanLineAnimation(act: ScanQRCodeActivity) {
            val scanLine = act.findViewById<LinearLayout>(ViewIds.scanLine)
            val animTop = TranslateAnimation(
                0f,
                0f,
                0f,
                scanLine.height.toFloat()
            ).apply {
                duration = 300
            }

            val animBottom = TranslateAnimation(
                0f,
                0f,
                0f,
                -scanLine.height.toFloat()
            ).apply {
                duration = 300
                startOffset = 5700
            }

            val animSet = AnimationSet(true).apply {
                addAnimation(animTop)
                addAnimation(animBottom)
            }

            scanLine.startAnimation(animSet)
        }

        private fun finishOnClick(act: ScanQRCodeActivity, view: View) {
            act.finish()
        }

        private fun bindCamera(
            cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
            act: ScanQRCodeActivity
        ) {
            // This runs from the future's listener, so the provider is already available and get
            // does not block.
            val cameraProvider = cameraProviderFuture.get()

            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(act.binding.previewView.getSurfaceProvider())
            }
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            val imageAnalysis = ImageAnalysis.Builder().build()

            imageAnalysis.setAnalyzer(
                act.analysisExecutor,
                BarcodeAnalyzer { url ->
                    if (act.scanInProgress.compareAndSet(false, true)) {
                        QRValidator.validateBarcode(url) { qrCodeUrl, error ->
                            if (error != null) {
                                startScanLineAnimation(act)
                            } else {
                                // The caller receives result code 50 with the validated value
                                // under the extra QRCodeUrl. The same number is the request code
                                // used in launchQRCodeActivity.
                                act.setResult(50, Intent().apply {
                                    putExtra("QRCodeUrl", qrCodeUrl)
                                })
                                act.finish()
                            }
                        }
                        act.scanInProgress.set(false)
                    }
                })

            try {
                // Clearing earlier bindings first keeps the rebind on each resume from adding use
                // cases to those already bound. A binding failure is only logged, which leaves the
                // screen without a camera.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(act, cameraSelector, preview, imageAnalysis)
            } catch (e: Exception) {
                Log.e("PreviewUseCase", "Binding failed :(", e)
            }
        }

        // Entry point for other screens. It asks for the camera permission with request code 21,
        // opens the scanner only when the permission is granted, and otherwise explains the
        // refusal in a dialog.
        fun launchQRCodeActivity(act: Activity) {
            val request = PermissionRequest(
                Manifest.permission.CAMERA,
                21
            )

            request.completionHandler = { permission, granted ->
                if (permission == Manifest.permission.CAMERA && granted) {
                    act.startActivityForResult(
                        Intent(act, ScanQRCodeActivity::class.java),
                        50
                    )
                    MXT3DCloudFragment.PostAnalyticsEvent(
                        "QR",
                        "Launch",
                        MXTAnalyticsEventActionEnum.VCEventActionSelect,
                        "Visualizer",
                        ""
                    )
                } else {
                    val dialog: AlertDialog.Builder

                    // The rationale branch offers only Close. When no rationale should be shown,
                    // as after the user chose not to be asked again, the dialog adds a Settings
                    // button that opens the app's details page. In both cases Close shows the
                    // denied toast.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(act, request.permission)) {
                        dialog = TintedAlertDialogBuilder(act).setTitle(request.rationaleTitle)
                            .setMessage("The camera is used to scan QR codes.").setNeutralButton("Close") { dialog, which ->
                                showDeniedToast(act)
                            }
                    } else {
                        dialog = TintedAlertDialogBuilder(act).setTitle("Camera Permissions Required")
                            .setMessage("The camera is required to scan QR codes. Please go to settings and allow camera access to continue.")
                            .setPositiveButton("Settings") { dialog, which ->
                                openAppSettings(act)
                            }.setNeutralButton("Close") { dialog, which ->
                                showDeniedToast(act)
                            }
                    }
                    dialog.show()
                }

            }

            PermissionRequester.request(act, request)


        }
    }

    /**
     * Builds one bulleted block from the qr_tips string array. The bullet gap is 8 dp turned into
     * pixels, so at a density of 2.0 it is 16 px. Each tip gets its own bullet span over its full
     * length, and a newline goes between tips but not after the last.
     */
    private fun showTips(){
        val tips = resources.getStringArray(R.array.qr_tips)
        val indent = 8 * resources.displayMetrics.density
        val stringBuilder:SpannableStringBuilder = SpannableStringBuilder()
        for (i in tips.indices) {
            val sBullet = SpannableString(tips[i])
            sBullet.setSpan(BulletSpan(indent.toInt()), 0, tips[i].length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            stringBuilder.append(sBullet)
            if (i + 1 < tips.size) stringBuilder.append("\n")
        }
        findViewById<AppCompatTextView>(ViewIds.tipsText).text = stringBuilder
    }

    private fun startCamera() {
        // The listener runs on the main executor, so bindCamera touches views and binds use cases
        // on the main thread.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(applicationContext)

        cameraProviderFuture.addListener(
            { bindCamera(cameraProviderFuture, this) },
            ContextCompat
                .getMainExecutor(applicationContext)
        )
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_scan_qr_code)
        showTips()
        QRTutorialActivity.launchOnFirstRun(this)
        ViewModelProvider(this).get(ScanViewModel::class.java)
        findViewById<AppCompatTextView>(R.id.qrScanDoneButton).setOnClickListener {
            finishOnClick(this, it)
        }
    }

    override fun onPause() {
        // After shutdown the executor accepts no new tasks, though a task already running may
        // still finish.
        analysisExecutor.shutdown()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The executor is shut down in onPause, so a resumed activity needs a fresh one
        if (analysisExecutor.isShutdown) {
            analysisExecutor = Executors.newSingleThreadExecutor()
        }
        // This runs on every resume, so bindCamera sets a fresh analyzer on the current executor
        // and rebinds the camera each time the screen comes back.
        startCamera()
    }
}
