package geofences

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.mxt.mxt_ecomm_shared_android.models.response.Response

/** The answer of StoreLocations.svc/getAll: every store as a [Fence]. */
@JsonIgnoreProperties(ignoreUnknown = true)
class GeofenceResponse : Response() {
    @JsonProperty("Stores")
    var fences: List<Fence> = listOf()
}
