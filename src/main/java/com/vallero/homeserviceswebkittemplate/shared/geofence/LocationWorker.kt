/*
 * Refreshes the registered geofences from the device location, as WorkManager work repeated every
 * 24 hours under one unique name. doWork asks the fused client for the last known location when
 * fine location is granted, then returns success at once without waiting for the answer. A known
 * location goes straight to GeofenceManager.init and updateFences. A null one starts live updates
 * instead, and their callback stops them on the first result before refreshing with it.
 */
package com.vallero.homeserviceswebkittemplate.shared.geofence

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.vallero.homeserviceswebkittemplate.managers.GeofenceManager
import java.util.concurrent.TimeUnit

class LocationWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    private val locationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)

    /**
     * onFirstLocation registers this same instance and stopUpdates removes it; removal only
     * matches the request when both use this one object.
     */
    private val locationCallback = object: LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            Log.d("AcmeGeofencing", "Location Result from Callback: ${result.getLastLocation()}")
            result.getLastLocation()?.let { latestLocation ->
                stopUpdates()
                refreshGeofences(latestLocation)
            }
        }
    }

    private fun stopUpdates() {
        locationClient.removeLocationUpdates(locationCallback)
    }

    private fun refreshGeofences(location: Location) {
        // init runs before every updateFences call, on both the cached and the live-location path.
        GeofenceManager.init(applicationContext)
        GeofenceManager.updateFences(applicationContext, location)
    }

    @SuppressLint("MissingPermission")
    override fun doWork(): Result {

        val context: Context = applicationContext

        // If we have permission, get location the system
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED) {
            // Without the permission nothing is requested, and the work still reports success.
            locationClient.lastLocation
                .addOnSuccessListener { location ->
                    onFirstLocation(this@LocationWorker, location)
                }
        }

        // Returned before the location task completes; the success listener and any update
        // callbacks run afterwards.
        return Result.success()
    }

    companion object {
        private fun onFirstLocation(worker: LocationWorker, location: Location?) {
            Log.d("AcmeGeofencing", "Location Detected: $location")

            // A null last location happens when the fused provider has no cached fix, so a fresh
            // one is requested.
            if (location == null) {
                // Request the location if one is not herein
                val req = LocationRequest()
                req.interval = 100
                req.fastestInterval = 1000
                req.maxWaitTime = 10000
                req.priority = (LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)

                worker.locationClient.requestLocationUpdates(
                    req,
                    worker.locationCallback,
                    null
                )
            } else {
                worker.refreshGeofences(location)
            }
        }

        private fun buildWorkRequest(): PeriodicWorkRequest =
            PeriodicWorkRequest.Builder(LocationWorker::class.java, 24, TimeUnit.HOURS)
                .build()

        /**
         * REPLACE cancels any run already scheduled under this name and enqueues a new one, so
         * each call restarts the 24-hour period.
         */
        fun schedulePeriodicFetch() {
            WorkManager.getInstance()
                .enqueueUniquePeriodicWork(
                    "geofenceLocationFetch",
                    ExistingPeriodicWorkPolicy.REPLACE,
                    buildWorkRequest()
                )
        }
    }
}
