package geofences

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.android.gms.location.Geofence

/**
 * A store from StoreLocations.svc/getAll: its id, whether it is open, and the circle that its geofence
 * watches. Kept with Paper between fetches; [geofence] is not kept, [refresh] makes it again.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class Fence {
    @JsonProperty("StoreId")
    var id: String? = null
    @JsonProperty("Latitude")
    var latitude: Double = 0.0
    @JsonProperty("Longitude")
    var longitude: Double = 0.0
    /** In metres. */
    @JsonProperty("Radius")
    var radius: Float = 0f
    @JsonProperty("IsOpen")
    var isOpen: Boolean = false

    @Transient
    var geofence: Geofence? = null
        private set

    /** Makes [geofence] from the current id, coordinates and radius: entering and staying inside report. */
    fun refresh() {
        geofence = Geofence.Builder()
            .setRequestId(id ?: "")
            .setCircularRegion(latitude, longitude, radius)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_DWELL)
            .setLoiteringDelay(60_000)
            .build()
    }
}
