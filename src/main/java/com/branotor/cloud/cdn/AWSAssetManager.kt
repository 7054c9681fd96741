/*
 * Keeps process-wide CloudFront signing data in mutable companion-object fields and joins it into
 * signed asset URLs. The Build methods only read these fields, so the fields must be filled before
 * any URL is built, and ResetCloudFrontData sets each one back to empty or null. AWSGetMXTCatalog
 * runs on GlobalScope and picks the production or development register endpoint from the key. It
 * then hands the connection to VCAdapterSQLite and relays its success, failure and progress
 * callbacks to the caller.
 */
package com.branotor.cloud.cdn

import android.content.Context
import com.branotor.cloud.R
import com.branotor.cloud.fragment.MXT3DCloudFragment
import com.branotor.cloud.interfaces.MXTCompletionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class AWSAssetManager {

    companion object {

        var cloudfrontregister_endpoint: String? = null
        var cloudfrontmanifest_endpoint: String? = null

        var cloudfront_registerjson: String? = null
        var cloudfront_manifestjson: String? = null

        var cloudfront_catalogpathprefix: String? = null
        var cloudfront_catalog: String? = null
        var cloudfront_catalogversion: String? = null
        var cloudfront_catalogbasedomain: String? = null

        /**
         * BuildBinaryURL and BuildVCURL join these values with no separator between them, so any
         * slashes must be inside the values themselves.
         */
        var registerdomain: String = ""
        var manifestbinaryprefix: String = ""
        var manifestbinaryfoldername: String = ""
        var registerpolicy: String = ""
        var registersignature: String = ""
        var registerkeypair: String = ""

        /**
         * Only BuildCatalogURL uses this policy, signature and key-pair id, which are kept apart
         * from the register trio.
         */
        var cloudfront_policy: String? = null
        var cloudfront_signature: String? = null
        var cloudfront_keypairid: String? = null

        var cloudfront_publicmanifest: CLOUDFRONT_MANIFEST?= null

        /**
         * Example: with product id P1 the path ends in the folder name plus "/P1.mxtd", followed
         * by the Policy, Signature and Key-Pair-Id query. After ResetCloudFrontData this gives
         * "/P1.mxtd?Policy=&Signature=&Key-Pair-Id=".
         */
        fun BuildBinaryURL(mxtproductid:String):String {
            return registerdomain +
                    manifestbinaryprefix +
                    manifestbinaryfoldername + "/" +
                    mxtproductid + ".mxtd?" +
                    "Policy=" + registerpolicy + "&" +
                    "Signature=" + registersignature + "&" +
                    "Key-Pair-Id=" + registerkeypair
        }

        fun BuildVCURL(meshvariant:String):String{
            // Every hyphen becomes a slash, so variant "a-b-c" is requested at path "a/b/c" under
            // registerdomain.
            var meshvariantpath = meshvariant.replace("-","/",true)
            return registerdomain +
                    meshvariantpath + "?" +
                    "Policy=" + registerpolicy + "&" +
                    "Signature=" + registersignature + "&" +
                    "Key-Pair-Id=" + registerkeypair
        }

        fun BuildETC2URL(astvcn:String):String{
            return ""
        }

        /**
         * Example: version v2 and catalog c give the base domain and prefix, then "v2/c.zip", then
         * the signed query.
         */
        fun BuildCatalogURL():String {
            return cloudfront_catalogbasedomain +
                    cloudfront_catalogpathprefix +
                    cloudfront_catalogversion + "/" +
                    cloudfront_catalog + ".zip?" +
                    "Policy=" + cloudfront_policy + "&" +
                    "Signature=" + cloudfront_signature + "&" +
                    "Key-Pair-Id=" + cloudfront_keypairid
        }

        fun AWSGetMXTCatalog(activityContext: Context, mxtapikey: MXTAPIKey, completionHandler: MXTCompletionHandler<Int, Exception, Int>){
            GlobalScope.launch {
                try {
                    // Puts a GLOBALTIMEOUT limit on the whole connect step. When it runs out,
                    // withTimeout throws, and the first catch below reports that as a failure.
                    withTimeout(MXT3DCloudFragment.GLOBALTIMEOUT) {
                        var cloudFrontEndpoint = if (mxtapikey.prodEndpoints) {
                            activityContext.applicationContext.resources.getString(R.string.cloudfrontregister_prodendpoint)
                        } else {
                            activityContext.applicationContext.resources.getString(R.string.cloudfrontregister_devendpoint)
                        }

                        // The clear_catalog boolean resource is passed straight through as a flag,
                        // and each adapter callback is forwarded unchanged to completionHandler.
                        VCAdapterSQLite.getInstance().ConnectCloudFront(
                            activityContext.applicationContext,
                            cloudFrontEndpoint,
                            mxtapikey.clientID,
                            mxtapikey.clientAppID,
                            mxtapikey.activeData,
                            activityContext.applicationContext.resources.getBoolean(R.bool.clear_catalog),
                            object : MXTCompletionHandler<Int, Exception, Int> {
                                override fun OnSuccess(result: Int) {
                                    completionHandler.OnSuccess(result)
                                }

                                override fun OnFailure(result: Exception) {
                                    completionHandler.OnFailure(result)
                                }

                                override fun OnProgress(result: Int) {
                                    completionHandler.OnProgress(result)
                                }
                            })
                    }
                } catch (e: TimeoutCancellationException) {
                    completionHandler.OnFailure(e)
                } catch (e: Exception) {
                    completionHandler.OnFailure(e)
                }
            }
        }

        /**
         * Non-null strings go back to "" and nullable ones to null, so BuildBinaryURL and
         * BuildVCURL then emit only their fixed text and query keys.
         */
        fun ResetCloudFrontData(){
            registerdomain  = ""
            manifestbinaryprefix  = ""
            manifestbinaryfoldername  = ""
            registerpolicy  = ""
            registersignature  = ""
            registerkeypair  = ""
            cloudfrontregister_endpoint  = null
            cloudfrontmanifest_endpoint  = null
            cloudfront_registerjson  = null
            cloudfront_manifestjson  = null
            cloudfront_policy  = null
            cloudfront_signature  = null
            cloudfront_keypairid  = null
            cloudfront_catalog  = null
            cloudfront_catalogversion  = null
            cloudfront_catalogbasedomain  = null
            cloudfront_catalogpathprefix  = null
            cloudfront_publicmanifest  = null
        }
    }

}
