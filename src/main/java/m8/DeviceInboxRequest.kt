package m8

import com.fasterxml.jackson.annotation.JsonProperty
import com.vallero.homeserviceswebkittemplate.config.AppServices

/** The body of Messaging.svc/getDeviceInboxMessages: this device, by the id AppServices registers it with. */
class DeviceInboxRequest {
    @JsonProperty("DeviceId")
    val deviceId: String? = AppServices.getDeviceId()
}
