/*
 * Accepts scanned QR text as a URL only when its host is on a fixed list, reports each outcome as
 * an analytics event and passes the result to a callback. The state lives in the companion: one
 * flag drops every scan that arrives within six seconds of the last one that was taken up. This
 * way, repeated frames of one code produce one callback. A valid URL gives callback(url, null),
 * and a host that is not on the list gives callback(null, true).
 */
package com.vallero.homeserviceswebkittemplate.qecode

import android.webkit.URLUtil
import com.branotor.cloud.analytics.MXTAnalyticsEventActionEnum
import com.branotor.cloud.fragment.MXT3DCloudFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.net.URI
import java.net.URISyntaxException

/**
 * Countdown based locking mechanism for analyzing barcodes from the qr scanner
 */
class QRValidator {
    companion object {
        /**
         * Shared by all callers, and reset only by the delayed coroutine, even when a scan was
         * rejected.
         */
        private var isValidating = false

        private val allowedHosts = listOf("retailer.example", "qrstud.io")

        private fun withScheme(barcodeUrl: String): String =
            if (!barcodeUrl.startsWith("http")) "https://$barcodeUrl" else barcodeUrl

        /**
         * A parse failure or a URI with no host returns false.
         */
        private fun hasAllowedHost(url: String): Boolean {
            val host = try {
                URI(url).host
            } catch (e: URISyntaxException) {
                null
            }?.lowercase() ?: return false
            // Matches the exact host or any subdomain of it. For example, "a.qrstud.io" passes,
            // but "xqrstud.io" fails, because the suffix must start with a dot.
            return allowedHosts.any { host == it || host.endsWith(".$it") }
        }

        /**
         * Runs a countdown to reset isValidating after the callback is sent back
         * @param barcodeUrl The url scanned from the qr code
         * @param callback called with the url when it is valid, or with true as second argument when the barcode is invalid
         */
        fun validateBarcode (barcodeUrl: String, callback: (url: String?, invalid: Boolean?) -> Unit) {
            if (!isValidating) {
                isValidating = true

                val correctedUrl = withScheme(barcodeUrl)

                if (hasAllowedHost(correctedUrl))
                {
                    // A second check, on the corrected string, that it has a network scheme.
                    if (URLUtil.isNetworkUrl(correctedUrl))
                    {
                        MXT3DCloudFragment.PostAnalyticsEvent("QR",
                            "Scan",
                            MXTAnalyticsEventActionEnum.VCEventActionSucceed,
                            "success",
                            correctedUrl)

                        callback(correctedUrl, null)
                    } else {
                        MXT3DCloudFragment.PostAnalyticsEvent("QR",
                            "Scan",
                            MXTAnalyticsEventActionEnum.VCEventActionFail,
                            "fail",
                            barcodeUrl + " | " + "Couldn't create URL from the following string: " + correctedUrl)
                    }
                } else {
                    // The callback runs before the analytics event here, the reverse of the
                    // success branch.
                    callback(null, true)
                    MXT3DCloudFragment.PostAnalyticsEvent("QR",
                        "Scan",
                        MXTAnalyticsEventActionEnum.VCEventActionFail,
                        "fail",
                        barcodeUrl + " | " + "Invalid barcode detected!")
                }

                // Scheduled after every call that got past the lock, whatever the outcome, so
                // further scans are ignored for 6000 ms.
                GlobalScope.launch(Dispatchers.IO) {
                    delay(6000)
                    isValidating = false
                }
            }
        }
    }
}
