/*
 * Jackson reads the Messages array into GeofenceMessage objects and skips unknown keys; the base
 * Response carries the rest.
 */
package com.vallero.homeserviceswebkittemplate.shared.responses

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.mxt.mxt_ecomm_shared_android.models.response.Response
import com.vallero.homeserviceswebkittemplate.shared.messages.GeofenceMessage

/** The answer of Messaging.svc/getanonmessages. */
@JsonIgnoreProperties(ignoreUnknown = true)
class MessagesResponse : Response() {
    /**
     * Stays null when the answer lacks Messages.
     */
    @JsonProperty("Messages")
    var messages: List<GeofenceMessage>? = null
}
