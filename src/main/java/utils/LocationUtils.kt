package utils

import android.content.Context
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.util.Log

@Suppress("DEPRECATION")
/**
 * Detects if location (GPS) is enabled on the device.
 *
 * Uses modern APIs on Android 9 (Pie) and newer, and falls back to the deprecated
 * [Settings.Secure.LOCATION_MODE] setting on older devices. Returns false if the
 * status cannot be determined.
 */
fun Context.isLocationEnabled(): Boolean {
    // LocationManager.isLocationEnabled exists only from API 28.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // This is new method provided in API 28
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        // A missing location service counts as disabled.
        locationManager?.isLocationEnabled ?: false
    } else {
        // This is deprecated in API 28
        try {
            // Any mode other than OFF counts as enabled, whether it is high accuracy, battery
            // saving or sensors only.
            Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF
        } catch (exception: Exception) {
            Log.d("Location", "Unable to determine location status", exception)
            // Any failure to read the setting counts as disabled.
            false
        }
    }
}
