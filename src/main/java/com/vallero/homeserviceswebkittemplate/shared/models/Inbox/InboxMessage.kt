/*
 * Holds one inbox message that Jackson reads from keys such as "Subject" and "Body", ignoring
 * unknown keys. The created and expiration times are stored as whole seconds. The Date properties
 * turn them back into milliseconds on each read, and the setters take milliseconds and drop the
 * sub-second part.
 */
package com.vallero.homeserviceswebkittemplate.shared.models.Inbox

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable
import java.util.Calendar
import java.util.Date

@JsonIgnoreProperties(ignoreUnknown = true)
class InboxMessage : Serializable {
    @JsonProperty("CreatedDate")
    private var createdSeconds: Long = 0
    @JsonProperty("ExpirationDate")
    private var expirationSeconds: Long = 0

    @JsonProperty("Body")
    var body: String? = null
    @JsonProperty("BatchId")
    var batchId: Long = 0
    @JsonProperty("Subject")
    var subject: String? = null
    @JsonProperty("Action")
    var action: String? = null
    @JsonProperty("CallToAction")
    var cta: String? = null
    @JsonProperty("MessageData")
    var messageData: String? = null

    var read: Boolean = false
    var hidden: Boolean = false

    val createDate: Date
        get() {
            val calendar = Calendar.getInstance()
            // Converts seconds to the milliseconds that Calendar expects, and builds a new Date on
            // every read.
            calendar.timeInMillis = createdSeconds * 1000

            return calendar.time
        }

    // Takes the time in milliseconds
    fun setCreateDate(millis: Long) {
        // Integer division truncates: 1500 ms is stored as 1 s, so createDate then returns 1000
        // ms.
        this.createdSeconds = millis / 1000
    }

    val expirationDate: Date
        get() {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = expirationSeconds * 1000

            return calendar.time
        }

    // Takes the time in milliseconds
    fun setExpirationDate(millis: Long) {
        // Truncates to seconds in the same way as setCreateDate.
        this.expirationSeconds = millis / 1000
    }
}
