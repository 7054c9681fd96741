/*
 * Represents one analytics event: the constructor fills the sender, group, action, name and value,
 * and every other field starts as an empty string or zero in public vars that callers may set
 * before serialising. createJson turns all fields into a JSONObject, with the action written
 * through getStringValue. toString gives a readable dump for logging. Each instance gets its own
 * random id and a creation timestamp in seconds.
 */
package com.branotor.cloud.analytics

import java.util.UUID

import org.json.JSONObject

class MXTEvent(
    sender: String,
    group: String,
    action: MXTAnalyticsEventActionEnum,
    name: String,
    value: String,
) {

  /**
   * A fresh random UUID per instance, so two events with identical content still carry different
   * ids.
   */
  var id: String
  var event_sender: String
  var event_group: String
  var event_action: MXTAnalyticsEventActionEnum
  var event_name: String
  var event_value: String
  var timestamp: Long
  var app_id: String
  var app_version: String
  var user_id: String
  var device_model: String
  var device_os: String
  var device_os_version: String
  var device_name: String
  var device_id: String
  var screen_size: String
  var language: String
  var cat_url: String
  var location_id: Long

  init {
    id = UUID.randomUUID().toString()
    event_sender = sender
    event_group = group
    event_action = action
    event_name = name
    event_value = value
    // Integer division drops the milliseconds, so a clock reading of 12345 ms is stored as 12.
    timestamp = System.currentTimeMillis() / 1000
    app_id = ""
    app_version = ""
    user_id = ""
    device_model = ""
    device_os = ""
    device_os_version = ""
    device_name = ""
    device_id = ""
    screen_size = ""
    language = ""
    cat_url = ""
    // Stays 0 in the JSON and in toString unless a caller assigns it.
    location_id = 0
  }

  /**
   * Keys match the field names one to one, and unset fields go out as empty strings or 0 rather
   * than being left out. The action is the only field converted first, through getStringValue.
   */
  internal fun createJson(): JSONObject {
    val eventJSON = JSONObject()

    eventJSON.put("id", id)
    eventJSON.put("event_sender", event_sender)
    eventJSON.put("event_group", event_group)
    eventJSON.put("event_action", event_action.getStringValue())
    eventJSON.put("event_name", event_name)
    eventJSON.put("event_value", event_value)
    eventJSON.put("timestamp", timestamp)
    eventJSON.put("app_id", app_id)
    eventJSON.put("device_model", device_model)
    eventJSON.put("device_os", device_os)
    eventJSON.put("device_os_version", device_os_version)
    eventJSON.put("device_name", device_name)
    eventJSON.put("device_id", device_id)
    eventJSON.put("location_id", location_id)
    eventJSON.put("user_id", user_id)
    eventJSON.put(
        "screen_size",
        screen_size
    )
    eventJSON.put("language", language)
    eventJSON.put("app_version", app_version)
    eventJSON.put("cat_url", cat_url)

    return eventJSON
  }

  /**
   * Unlike createJson, the action here is printed through the enum's own toString, so the two
   * outputs can differ for that field.
   */
  override fun toString(): String {
    return "VCEvent{" +
        "id='" +
        id +
        "', event_sender= " +
        event_sender +
        "', event_group= " +
        event_group +
        "', event_action= " +
        event_action +
        ", event_name= " +
        event_name +
        "', event_value= " +
        event_value +
        "', timestamp= " +
        timestamp +
        ", app_id= " +
        app_id +
        ", device_model= " +
        device_model +
        ", device_os= " +
        device_os +
        ", device_os_version= " +
        device_os_version +
        ", device_name= " +
        device_name +
        ", device_id= " +
        device_id +
        ", location_id= " +
        location_id +
        ", user_id= " +
        user_id +
        ", screen_size= " +
        screen_size +
        ", language= " +
        language +
        ", app_version= " +
        app_version +
        ", cat_url= " +
        cat_url +
        '}'
  }
}
