package com.vallero.homeserviceswebkittemplate.shared.models

import com.fasterxml.jackson.annotation.JsonProperty
import geofences.Fence

/** The body of Messaging.svc/getanonmessages: the messages for a store, asked without a device. */
class AnonMessagesRequest(fence: Fence) {
    @JsonProperty("StoreId")
    val storeId: String? = fence.id
}
