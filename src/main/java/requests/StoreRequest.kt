package requests

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/** The body of StoreLocations.svc/getAll, which asks for every store: it carries no field (sent as {}). */
@JsonIgnoreProperties(ignoreUnknown = true)
class StoreRequest
