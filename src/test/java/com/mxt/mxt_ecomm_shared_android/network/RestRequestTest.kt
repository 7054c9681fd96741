package com.mxt.mxt_ecomm_shared_android.network

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference
import com.mxt.mxt_ecomm_shared_android.models.response.Response
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import stubserver.StubServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress

/** The answers the callers handle as failures: an error status, an empty answer, an answer that is not JSON. */
class RestRequestTest {
    private val answers = mapOf("/error" to (500 to "broken"), "/empty" to (200 to ""), "/text" to (200 to "<html>"))
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val (status, text) = answers.getValue(ex.requestURI.path)
            StubServer.send(ex, status, "text/plain", text.toByteArray())
        }
        start()
    }

    private fun request(path: String) = RestRequest.Builder().url("http://localhost:${server.address.port}$path").build()

    @After
    fun stop() = server.stop(0)

    @Test
    fun anErrorStatusThrowsWithTheStatusAndAnswer() {
        val error = assertThrows(IOException::class.java) { request("/error").execute() }
        assertTrue(error.message!!.startsWith("HTTP 500"))
        assertTrue(error.message!!.endsWith("broken"))
    }

    @Test
    fun anEmptyAnswerParsesToNullAndTextThatIsNotJsonThrows() {
        assertNull(request("/empty").execute(Response::class.java))
        assertNull(request("/empty").execute().parseType(object : TypeReference<Map<String, Any>>() {}))
        assertThrows(JsonProcessingException::class.java) { request("/text").execute(Response::class.java) }
    }

}
