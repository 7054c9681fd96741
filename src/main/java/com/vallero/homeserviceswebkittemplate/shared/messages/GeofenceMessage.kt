package com.vallero.homeserviceswebkittemplate.shared.messages

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/** A message for a store's geofence: its title and lines in HTML, the action it opens and its id and format. */
@JsonIgnoreProperties(ignoreUnknown = true)
class GeofenceMessage {
    @JsonProperty("Title")
    var title: String? = null
    @JsonProperty("Lines")
    var lines: List<String>? = null
    @JsonProperty("Action")
    var action: String? = null
    @JsonProperty("MessageId")
    var messageId: String? = null
    @JsonProperty("Format")
    var format: String? = null
}
