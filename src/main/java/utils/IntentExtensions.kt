/*
 * Adds four fixed extras to an intent: a message-event flag, the Push message type, the Read event
 * type and the Message launch type.
 */
package utils

import android.content.Intent
import com.vallero.homeserviceswebkittemplate.shared.enums.ARLaunchType
import com.mxt.mxt_ecomm_shared_android.models.request.EventType
import com.mxt.mxt_ecomm_shared_android.models.request.MessageType

fun Intent.putPushReadExtras() {
    putExtra("registerMessageEvent", true)
    putExtra("messageType", MessageType.Push)
    putExtra("eventType", EventType.Read)
    putExtra("launchType", ARLaunchType.Message)
}
