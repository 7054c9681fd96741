/*
 * Feeds camera frames to an ML Kit barcode scanner and passes each decoded value to the callback
 * given to the constructor. Scanning is asynchronous. On success every barcode goes to the
 * listener, a failure is logged, and on completion the frame is closed.
 */
package com.vallero.homeserviceswebkittemplate.shared.qrcode

import android.annotation.SuppressLint
import android.util.Log

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

class BarcodeAnalyzer(private val barcodeListener: (String) -> Unit) :
        ImageAnalysis.Analyzer {
            private val scanner = BarcodeScanning.getClient()

    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(imageProxy: ImageProxy) {
        imageProxy.image?.let { mediaImage ->
            val image =
                    InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
            scanner
                    .process(image)
                    .addOnSuccessListener { barcodes -> onBarcodesDetected(this,barcodes)}
                    .addOnFailureListener { e -> onAnalysisError(e) }
                    .addOnCompleteListener { task -> closeImageProxy(imageProxy, task) }
        }
    }

    companion object {
        private fun onBarcodesDetected(analyzer:BarcodeAnalyzer,barcodes: List<Barcode>) {
            for (barcode in barcodes) {
                // A barcode with no raw value still reaches the listener, as an empty string.
                val qrcodeUrl = barcode.rawValue ?: ""

                analyzer.barcodeListener(qrcodeUrl)
            }
        }

        private fun onAnalysisError(e: Exception) {
            Log.e("Analyze", "Error", e)
        }

        private fun closeImageProxy(imageProxy: ImageProxy, task: Task<List<Barcode>>) {
            imageProxy.close()
        }
    }
}
