package z7

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.mxt.mxt_ecomm_shared_android.models.response.Response
import com.vallero.homeserviceswebkittemplate.shared.models.Inbox.InboxMessage

/** The answer of Messaging.svc/getDeviceInboxMessages: the status and this device's inbox messages. */
@JsonIgnoreProperties(ignoreUnknown = true)
class InboxResponse : Response() {
    @JsonProperty("Messages")
    var messages: List<InboxMessage>? = null
}
