package com.vallero.homeserviceswebkittemplate.config

import android.content.Context
import android.graphics.Color
import android.net.Uri
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

/**
 * The app's settings, read from a JSON asset (see managers/ReleaseConfig.kt): its URLs, the catalog
 * host and API key, colours ("#RRGGBB" in the file, colour ints here), texts, and the values that
 * drive the web pages (basic auth, the add-to-cart hooks, the URLs that show the loader).
 * Reached through the companion: `AppConfig.get()` once loaded; reading it before throws.
 */
class AppConfig private constructor(private val json: JsonNode) {
    val homeUrl = text("homeUrl") ?: ""
    val arProductsUrl = text("arProductsUrl") ?: ""
    val startUrl = text("startUrl") ?: ""
    val baseUrl = text("baseUrl")
    val siteUrl = text("siteUrl") ?: ""
    val apiBaseUrl = text("apiBaseUrl") ?: ""
    val serviceUrl = text("serviceUrl") ?: ""
    val addToCartUrl = text("addToCartUrl") ?: ""
    val catalogHost = text("catalogHost") ?: ""
    val apiKey = text("apiKey") ?: ""
    val shareParameters = text("shareParameters")
    val backgroundColor = color("backgroundColor")
    val primaryColor = color("primaryColor")
    val accentColor = color("accentColor")
    val aboutHeader = text("aboutHeader")
    val aboutSubtext = text("aboutSubtext")
    val httpUsername = text("httpUsername")
    val httpPassword = text("httpPassword")
    val parentClass = text("parentClass")
    val itemClass = text("itemClass")
    val siteId = text("siteId")
    val addToCartScript = text("addToCartScript")
    private val interceptUrls = json.path("interceptUrls").map { it.asText() }

    private fun text(name: String): String? = json.path(name).textValue()

    private fun color(name: String): Int = Color.parseColor(text(name) ?: "#000000")

    /** A URL on the home page's host (in any letter case). */
    fun isInternalUrl(url: String?): Boolean {
        val host = url?.let { Uri.parse(it).host } ?: return false
        return host.equals(Uri.parse(homeUrl).host, ignoreCase = true)
    }

    /** A URL that contains one of the configured interceptUrls parts. */
    fun shouldInterceptUrl(url: String?): Boolean = url != null && interceptUrls.any { url.contains(it) }

    interface RemoteConfigAccessor {
        fun load(context: Context, fileName: String)
        fun get(): AppConfig
    }

    companion object : RemoteConfigAccessor {
        val objectMapper: ObjectMapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

        private lateinit var current: AppConfig

        /** Reads the asset [fileName]; the settings read last are the ones [get] gives. */
        override fun load(context: Context, fileName: String) {
            current = AppConfig(context.assets.open(fileName).use { objectMapper.readTree(it) })
        }

        override fun get(): AppConfig = current
    }
}
