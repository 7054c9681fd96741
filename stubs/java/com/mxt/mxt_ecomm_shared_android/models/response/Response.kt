// Stand-in for the app maker's shared library (com.mxt.mxt_ecomm_shared_android, not available): the status part that
// every answer of the messaging API carries; answers with more fields extend it.
package com.mxt.mxt_ecomm_shared_android.models.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
open class Response {
    enum class Status { Success, Failure }

    @JsonProperty("Status")
    var status: Status? = null
    @JsonProperty("ErrorMessage")
    var errorMessage: String? = null
}
