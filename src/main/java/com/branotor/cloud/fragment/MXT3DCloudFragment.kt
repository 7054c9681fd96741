package com.branotor.cloud.fragment

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.fragment.app.Fragment
import com.branotor.cloud.analytics.MXTAnalytics
import com.branotor.cloud.analytics.MXTAnalyticsEventActionEnum
import com.branotor.cloud.arcore.ARCoreManager
import com.branotor.cloud.assets.MXTAssetDeepCache
import com.branotor.cloud.cdn.AWSAssetManager
import com.branotor.cloud.cdn.GCPAssetManager
import com.branotor.cloud.cdn.MXTAPIKey
import com.branotor.cloud.interfaces.MXTCompletionHandler

/**
 * The 3D cloud SDK's fragment. Its companion starts the SDK (Initialize) and posts analytics
 * events; the AR view itself belongs to this class too.
 */
open class MXT3DCloudFragment : Fragment() {

    companion object {
        /** Milliseconds a catalog registration or an asset download may take. */
        const val GLOBALTIMEOUT: Long = 30000L

        /**
         * Starts the SDK: the disk cache and analytics, then the ARCore availability check and, once
         * ARCore is not unsupported, the catalog registration off the main thread (the GCP path with
         * an API key, the CloudFront one without). The handler hears on the main thread: progress,
         * then OnSuccess(100) once the catalog is downloaded and registered, or OnFailure.
         */
        @JvmStatic
        fun Initialize(activity: Activity, mxtapikey: MXTAPIKey, completionHandler: MXTCompletionHandler<in Int, in Exception, in Int>) {
            MXTAssetDeepCache.setupDiskCachingInteractions(activity)
            // Rendering: MXTShader.LoadDefaultShaderSource(activity) is called here, once its shader assets exist.
            MXTAnalytics.packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            MXTAnalytics.deviceID = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            MXTAnalytics.screenWidth = activity.resources.displayMetrics.widthPixels
            MXTAnalytics.screenHeight = activity.resources.displayMetrics.heightPixels
            MXTAnalytics.Start()

            val main = Handler(Looper.getMainLooper())
            val registration = object : MXTCompletionHandler<Int, Exception, Int> {
                override fun OnSuccess(success: Int) { main.post { completionHandler.OnSuccess(success) } }
                override fun OnFailure(failure: Exception) { main.post { completionHandler.OnFailure(failure) } }
                override fun OnProgress(progress: Int) { main.post { completionHandler.OnProgress(progress) } }
            }
            ARCoreManager.CheckARCoreAvailable(activity, mxtapikey, object : MXTCompletionHandler<Int?, Exception?, Int?> {
                override fun OnSuccess(success: Int?) {
                    if (mxtapikey.APIKey.isEmpty()) AWSAssetManager.AWSGetMXTCatalog(activity, mxtapikey, registration)
                    else GCPAssetManager.GCPGetMXTCatalog(activity, mxtapikey, registration)
                }

                override fun OnFailure(failure: Exception?) {
                    registration.OnFailure(failure ?: Exception("ARCore check failed"))
                }
            })
        }

        @JvmStatic
        fun PostAnalyticsEvent(sender: String, group: String, action: MXTAnalyticsEventActionEnum, name: String, value: String) {
            MXTAnalytics.CreateNewEvent(sender, group, action, name, value)
        }

        /** An add-to-cart from the AR view, with the added value. */
        @JvmStatic
        fun PostAnalyticsEventAddToCart(value: Float) {
            MXTAnalytics.CreateNewEvent("AR", "Cart", MXTAnalyticsEventActionEnum.VCEventActionSelect, "Add to Cart", value.toString())
        }
    }
}
