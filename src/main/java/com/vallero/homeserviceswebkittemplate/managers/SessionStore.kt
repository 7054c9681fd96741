/*
 * Keeps values in memory for the life of the process. The cast in get is unchecked, so callers
 * must ask for the type that was stored.
 */
package com.vallero.homeserviceswebkittemplate.managers

object SessionStore {

    private var sessionValues: HashMap<String, Any> = HashMap()

    fun <T> get(key: String): T? {
        return sessionValues[key] as? T
    }

    fun put(key: String, value: Any) {
        sessionValues[key] = value
    }
}
