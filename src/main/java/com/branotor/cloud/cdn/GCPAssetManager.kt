/*
 * Keeps process-wide GCP settings in mutable companion-object fields and builds CDN, catalog,
 * analytics and binary URLs from them. Every builder except BuildAnalyticsURL returns an empty
 * string until gcp_publicmanifest is non-null, so the fields must be filled before URLs are
 * requested. GCPGetMXTCatalog starts a coroutine that calls VCAdapterSQLite's ConnectGCP and
 * passes its callbacks on to the caller. ResetGCPData puts every field back to its initial value.
 */
package com.branotor.cloud.cdn

import android.content.Context

import com.branotor.cloud.fragment.MXT3DCloudFragment
import com.branotor.cloud.interfaces.MXTCompletionHandler
import com.branotor.cloud.logging.MXTLogging

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class GCPAssetManager {

    /**
     * Every field is global state shared by all callers; the builders read whatever values are
     * current when they are called.
     */
    companion object {
        var gcp_discoveryendpoint = ""
        var gcp_apikey = ""
        var gcp_discoveryjson = ""
        var gcp_manifestjson = ""
        var gcp_useprodordev: Boolean = true
        var gcp_useactiveorlatest: Boolean = true
        var gcp_usearorfullcat: Boolean = true
        var gcp_catalog = ""
        var gcp_catalogextension = ""
        var gcp_catalogversion = ""
        var gcp_basedomain = ""


        var gcp_binarypathprefix = ""
        var gcp_binaryfoldername = ""

        var gcp_clientId = ""
        var gcp_appId = ""

        var gcp_secret = ""
        var gcp_prodEndpoint = ""
        var gcp_devEndpoint = ""
        var gcp_analyticsbaseendpoint = ""
        var gcp_cdnExpires = ""
        var gcp_cdnKeyName = ""
        var gcp_cdnSignature = ""
        var gcp_manifestEndpoint = ""

        var gcp_publicmanifest: GCP_MANIFEST? = null


        /**
         * Every hyphen becomes a slash and nothing is inserted after the base domain, so with base
         * "B/" the variant "x-y-z" gives "B/x/y/z".
         */
        fun BuildVCURL(meshvariant: String): String {
            if (gcp_publicmanifest != null) {
                return gcp_basedomain + meshvariant.replace("-", "/", true)
            }

            return ""
        }

        /**
         * Same hyphen-to-slash mapping as BuildVCURL, applied to the given name.
         */
        fun BuildETC2URL(vcn: String): String {
            if (gcp_publicmanifest != null) {
                return gcp_basedomain + vcn.replace(
                    "-",
                    "/",
                    true
                )
            }

            return ""
        }

        /**
         * gcp_usearorfullcat picks arCatalogPathPrefix when true and catalogPathPrefix when false;
         * with prefix "p/", version "3", catalog "cat" and extension "json" the result is base +
         * "p/3/cat.json".
         */
        fun BuildCatalogURL(): String {
            if (gcp_publicmanifest != null) {
                return if (gcp_usearorfullcat)
                    gcp_basedomain + gcp_publicmanifest!!.arCatalogPathPrefix + gcp_catalogversion + '/' + gcp_catalog + '.' + gcp_catalogextension
                else
                    gcp_basedomain + gcp_publicmanifest!!.catalogPathPrefix + gcp_catalogversion + '/' + gcp_catalog + '.' + gcp_catalogextension
            }


            return ""
        }


        fun BuildAnalyticsURL(pathext: String): String {
            // Only checks the analytics endpoint, not the manifest; pathext "events" gives
            // endpoint + "/v3/events?key=" + the API key, with nothing URL-encoded.
            return if (gcp_analyticsbaseendpoint.isEmpty()) "" else gcp_analyticsbaseendpoint + "/v3/" + pathext + "?key=" + gcp_apikey
        }

        fun BuildBinaryURL(mxtproductid: String): String {

            if (gcp_publicmanifest != null) {
                // The manifest only gates this builder; product "P1" gives base + prefix + folder
                // + "/P1.mxtd".
                val pathsuffix = "$mxtproductid.mxtd"
                return gcp_basedomain + gcp_binarypathprefix + gcp_binaryfoldername + '/' + pathsuffix
            }

            return ""
        }


        /**
         * Setting gcp_publicmanifest back to null makes the manifest-gated builders return empty
         * strings again.
         */
        fun ResetGCPData() {
            gcp_discoveryendpoint = ""
            gcp_apikey = ""
            gcp_discoveryjson = ""
            gcp_manifestjson = ""
            gcp_useprodordev = true
            gcp_useactiveorlatest = true
            gcp_usearorfullcat = true
            gcp_catalog = ""
            gcp_catalogextension = ""
            gcp_catalogversion = ""
            gcp_basedomain = ""
            gcp_binarypathprefix = ""
            gcp_binaryfoldername = ""
            gcp_clientId = ""
            gcp_appId = ""
            gcp_secret = ""
            gcp_prodEndpoint = ""
            gcp_devEndpoint = ""
            gcp_analyticsbaseendpoint = ""
            gcp_cdnExpires = ""
            gcp_cdnKeyName = ""
            gcp_cdnSignature = ""
            gcp_manifestEndpoint = ""
            gcp_publicmanifest = null
        }

        fun GCPGetMXTCatalog(
            activityContext: Context,
            mxtapikey: MXTAPIKey,
            completionHandler: MXTCompletionHandler<Int, java.lang.Exception, Int>
        ) {

            // GlobalScope is not bound to the activity, so the work and the handler callbacks run
            // off the caller's thread and outlive the caller.
            GlobalScope.launch {
                try {
                    // If the block runs past GLOBALTIMEOUT, withTimeout throws
                    // TimeoutCancellationException, which is caught below.
                    withTimeout(MXT3DCloudFragment.GLOBALTIMEOUT) {
                        VCAdapterSQLite.getInstance().ConnectGCP(
                            activityContext.applicationContext,
                            mxtapikey.prodEndpoints,
                            mxtapikey.activeData,
                            mxtapikey.discoveryServiceCompare(activityContext),
                            mxtapikey.APIKey,
                            mxtapikey.useARCat,
                            object : MXTCompletionHandler<Int, java.lang.Exception, Int> {
                                override fun OnSuccess(result: Int) {
                                    // The IDs are copied into the key before OnSuccess so the
                                    // caller's handler already sees them.
                                    mxtapikey.clientAppID = gcp_appId
                                    mxtapikey.clientID = gcp_clientId
                                    completionHandler.OnSuccess(result)
                                    MXTLogging.WrappedLogPrintln(" GCP CATALOG DOWNLOAD: *** SUCCESS *** ")
                                }

                                override fun OnFailure(result: java.lang.Exception) {
                                    completionHandler.OnFailure(result)
                                    MXTLogging.WrappedErrorLogPrintln(" GCP CATALOG DOWNLOAD: *** FAILURE *** ")

                                }

                                override fun OnProgress(progress: Int) {
                                    completionHandler.OnProgress(progress)
                                }
                            })
                    }

                } catch (e: TimeoutCancellationException) {
                    // A timeout is reported to the caller as a failure carrying the timeout
                    // exception.
                    completionHandler.OnFailure(e)
                } catch (e: java.lang.Exception) {
                    // Any other exception from starting the connection is also reported through
                    // OnFailure, not rethrown.
                    completionHandler.OnFailure(e)
                }

            }


        }


    }
}
