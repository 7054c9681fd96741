// Stand-in for the app maker's shared library (com.mxt.mxt_ecomm_shared_android, not available): its HTTP + JSON
// request builder, over HttpURLConnection and Jackson.
package com.mxt.mxt_ecomm_shared_android.network

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * One request, made by [Builder]. [execute] sends it and keeps the answer, which [parse] and [parseType]
 * read as JSON: an empty answer gives null, malformed JSON throws, and a status outside 2xx throws an
 * IOException carrying the status and the answer.
 */
class RestRequest private constructor(
    private val url: String,
    private val method: RestMethod,
    private val headers: Map<String, String>,
    private val contentType: String,
    private val body: Any?
) {
    private var answer: String? = null

    fun execute(): RestRequest {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method.name
            connection.setRequestProperty("Content-Type", contentType)
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(if (body is String) body.toByteArray() else JSON.writeValueAsBytes(body)) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
            if (status !in 200..299) throw IOException("HTTP $status from $url: $text")
            answer = text
        } finally {
            connection.disconnect()
        }
        return this
    }

    fun <T> execute(type: Class<T>): T? = execute().parse(type)

    fun <T> parse(type: Class<T>): T? = answer?.takeIf { it.isNotBlank() }?.let { JSON.readValue(it, type) }

    fun <T> parseType(type: TypeReference<T>): T? = answer?.takeIf { it.isNotBlank() }?.let { JSON.readValue(it, type) }

    /** Without [method] or [post], a request with a body is a POST and one without is a GET. */
    class Builder {
        private var url = ""
        private var method: RestMethod? = null
        private val headers = LinkedHashMap<String, String>()
        private var contentType = "application/json"
        private var body: Any? = null

        fun url(url: String) = apply { this.url = url }
        fun method(method: RestMethod) = apply { this.method = method }
        fun post() = method(RestMethod.POST)
        fun header(name: String, value: String) = apply { headers[name] = value }
        fun contentType(contentType: String) = apply { this.contentType = contentType }

        /** A String is sent as it is; anything else as its JSON. */
        fun body(body: Any?) = apply { this.body = body }

        fun build() = RestRequest(url, method ?: if (body != null) RestMethod.POST else RestMethod.GET, headers, contentType, body)
    }

    companion object {
        private val JSON = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
}
