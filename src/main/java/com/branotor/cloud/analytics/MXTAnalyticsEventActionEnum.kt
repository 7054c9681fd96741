package com.branotor.cloud.analytics

/** What an analytics event records; getStringValue() is the value sent as event_action. */
enum class MXTAnalyticsEventActionEnum(private val stringValue: String) {
    VCEventActionSelect("select"),
    VCEventActionLoad("load"),
    VCEventActionFail("fail"),
    VCEventActionSucceed("succeed");

    fun getStringValue(): String = stringValue
}
