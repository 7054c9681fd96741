/*
 * Fetches store locations from the service, caches them with Paper under the key fences, and
 * registers with Play Services geofencing the ones lying in a box around a given location.
 * updateFences starts UpdateGeofencesTask, whose background request feeds onPostExecute on the
 * main thread. onPostExecute writes the cache and calls registerNearbyFences, which swaps the
 * previously registered ids, kept in SharedPreferences, for the new set. The updatingFences flag
 * lets only one fetch run at a time, and init must have set up Paper before any cache read or
 * write.
 */
package com.vallero.homeserviceswebkittemplate.managers

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.AsyncTask
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.vallero.homeserviceswebkittemplate.shared.geofence.GeofenceActionReceiver
import com.mxt.mxt_ecomm_shared_android.models.response.Response
import com.mxt.mxt_ecomm_shared_android.network.RestRequest
import com.vallero.homeserviceswebkittemplate.config.AppConfig
import geofences.Fence
import geofences.GeofenceResponse
import io.paperdb.Paper
import java.lang.ref.WeakReference
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import requests.StoreRequest

object GeofenceManager {

    // constants
    private const val TAG = "AppGeofence"
    private const val GEOFENCE_NOTIFICATION_ACTION = "com.vallero.geofence.GEOFENCE_EVENT"

    // fields / variables
    private var paperInitialized: Boolean = false
    /**
     * Set by updateFences and cleared in onPostExecute. While it is true, further updateFences
     * calls are dropped, not queued.
     */
    private var updatingFences: Boolean = false
    /**
     * Switches resolveFenceId between returning the raw id and returning a fixed label.
     */
    private var competitorGeofences: Boolean = false

    // geofence logic
    private fun loadFences(): List<Fence> {
        // Falls back to an empty list until a successful fetch has written the cache.
        return Paper.book().read("fences", listOf())!!
    }

    private fun loadRegisteredFences(context: Context?): Set<String> {
        val sharedPreferences =
            context?.getSharedPreferences("templatePreferences", Context.MODE_PRIVATE)
        // Empty when the context is null or nothing has been saved yet.
        return sharedPreferences?.getStringSet("registeredFences", setOf()) ?: setOf()
    }

    /**
     * Great-circle destination formula: it moves the source along the given bearing by a fixed
     * angular distance. A bearing of 45 degrees yields a point to the north-east and 225 degrees
     * one to the south-west, which are the two corners of the search box.
     */
    private fun offsetLocation(source: Location, degrees: Double): Location {
        val angularDistance = 0.03135710410872135 // offset distance in radians
        val radDeg = Math.toRadians(degrees)
        val lat1 = Math.toRadians(source.latitude)
        val lng1 = Math.toRadians(source.longitude)
        val lat2 = asin(sin(lat1) * cos(angularDistance) + cos(lat1) * sin(angularDistance) * cos(radDeg))
        val lng2 = lng1 + atan2(sin(radDeg) * sin(angularDistance) * cos(lat1), cos(angularDistance) - sin(lat1) * sin(lat2))

        val location = Location(source.provider)
        location.latitude = Math.toDegrees(lat2)
        location.longitude = Math.toDegrees(lng2)
        return location
    }

    private fun isFenceInBounds(fence: Fence, northeast: Location, southwest: Location): Boolean {
        fence.refresh()
        // Both ranges are inclusive and require the southwest corner to hold the smaller latitude
        // and longitude.
        return fence.latitude in southwest.latitude..northeast.latitude &&
            fence.longitude in southwest.longitude..northeast.longitude
    }

    @SuppressLint("MissingPermission") // the fine location permission is checked before the geofencing calls
    private fun registerNearbyFences(context: Context?, location: Location) {
        if (context == null) return

        val builder = GeofencingRequest.Builder()
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL)
        val fencesInBounds = mutableListOf<Fence>()
        val northeast = offsetLocation(location, 45.0)
        val southwest = offsetLocation(location, 225.0)
        for (fence in loadFences()) {
            if (isFenceInBounds(fence, northeast, southwest)) {
                fencesInBounds.add(fence)
            }
        }

        Log.d(TAG, "Fences in bounds: ${fencesInBounds.size}")
        Log.d(TAG, "Initial Location: $location")

        fencesInBounds.forEach { fence ->
            fence.refresh()
            // A fence whose geofence is null still counts as in bounds and is saved as registered,
            // but it is never added to the request.
            fence.geofence?.let(builder::addGeofence)
        }

        // check permission to access fine location
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {

            // Every previously saved id is removed before the new set is added, so the registered
            // set is replaced rather than grown. If nothing is in bounds, the old fences are still
            // removed but the saved ids stay as they were.
            val registeredFences = loadRegisteredFences(context).toList()
            removeFences(context, registeredFences)

            val intent = Intent(context, GeofenceActionReceiver::class.java)
            intent.action = GEOFENCE_NOTIFICATION_ACTION
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP

            // Request code 0 with an equal intent returns the same PendingIntent on every call, so
            // all rounds deliver to one receiver entry. Mutable: Play Services fills in the event.
            val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE)
            // Building a GeofencingRequest with no geofences throws, hence the check for an empty
            // list.
            if (fencesInBounds.isNotEmpty()) {
                LocationServices
                    .getGeofencingClient(context)
                    .addGeofences(builder.build(), pendingIntent)
                    .addOnFailureListener(::logAddFailure)
                    .addOnSuccessListener(::logAddSuccess)
                // The ids are saved as soon as the request is sent, not in the success listener.
                saveRegisteredFences(context, fencesInBounds)
            }
        }
    }

    private fun logAddFailure(ex: Exception) {
        Log.d(TAG, "Unable to add geofences", ex)
    }

    private fun logAddSuccess(void: Void?) {
        Log.d(TAG, "Fences successfully registered")
    }

    private fun saveRegisteredFences(context: Context?, fences: List<Fence>) {
        val sharedPreferences =
            context?.getSharedPreferences("templatePreferences", Context.MODE_PRIVATE)
        val ids = fences.map { fence -> fence.id ?: "" }.toSet()
        sharedPreferences?.edit()?.putStringSet("registeredFences", ids)?.apply()
    }

    private fun removeFences(context: Context?, ids: List<String>) {
        if (ids.isNotEmpty()) {
            // Unregister the geofences
            context?.let { LocationServices.getGeofencingClient(it) }
                ?.removeGeofences(ids)?.run {
                    addOnSuccessListener(::logRemoveSuccess)
                    addOnFailureListener(::logRemoveFailure)
                }
        }
    }

    private fun logRemoveSuccess(void: Void?) {
        Log.d(TAG, "Geofences successfully removed")
    }

    private fun logRemoveFailure(ex: Exception) {
        Log.d(TAG, "Unable to remove geofences", ex)
    }

    /**
     * Null when no stored fence has this id.
     */
    fun findFence(id: String) = loadFences().firstOrNull { it.id == id }

    /**
     * With the flag on, 123 gives geofence and A12 gives competitor_geofence. With the flag off,
     * the id comes back unchanged.
     */
    fun resolveFenceId(id: String): String = if (competitorGeofences) {
        if (isNonNumericId(id)) "competitor_geofence" else "geofence"
    } else id

    fun init(context: Context) {
        // Repeated calls initialize Paper only once.
        if (!paperInitialized) {
            paperInitialized = true
            Paper.init(context)
        }
    }

    /**
     * Any character outside 0 to 9 makes the id non-numeric. An empty id matches the pattern and
     * so counts as numeric.
     */
    fun isNonNumericId(id: String) = !"^[0-9]*$".toRegex().matches(id)

    fun updateFences(context: Context, location: Location?) {
        if (!updatingFences) {
            updatingFences = true
            // The StoreRequest becomes the request body. The thread pool executor lets this task
            // run alongside other AsyncTasks instead of waiting behind them on the serial
            // executor.
            UpdateGeofencesTask(
                context,
                location
            ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, StoreRequest())
        }
    }

    private class UpdateGeofencesTask(context: Context, val location: Location?) : AsyncTask<StoreRequest, Void, GeofenceResponse>() {

        /**
         * Held weakly so the task does not keep the context alive. If the context has been
         * collected, registerNearbyFences gets null and returns.
         */
        val contextRef = WeakReference(context)

        /**
         * Returns null on any failure, and onPostExecute then does nothing beyond clearing the
         * busy flag.
         */
        override fun doInBackground(vararg params: StoreRequest): GeofenceResponse? {
            return try {
                RestRequest.Builder()
                    .url(AppConfig.get().serviceUrl + "/StoreLocations.svc/getAll")
                    .body(params[0])
                    .build()
                    .execute()
                    .parse(GeofenceResponse::class.java)
            } catch (ex: Exception) {
                Log.d(TAG, "Unable to get geofences", ex)
                null
            }
        }

        override fun onPostExecute(result: GeofenceResponse?) {
            // Cleared first so that a failed or null result still lets the next updateFences call
            // start a fetch.
            updatingFences = false
            if (result != null) {
                when (result.status) {

                    // response was ok - so handle it!
                    Response.Status.Success -> {
                        // The write and the registration run in a later main-thread dispatch. The
                        // cache is written even when location is null.
                        GlobalScope.launch(Dispatchers.Main) {
                            Paper.book().write("fences", result.fences)
                            if (location != null) {
                                registerNearbyFences(contextRef.get(), location)
                            }
                        }
                    }

                    // something went wrong - log error
                    else -> {
                        Log.d(TAG, "Unable to parse response: ${result.errorMessage
                            ?: "Unknown Error has Occurred"}")
                    }
                }
            }
        }
    }
}
