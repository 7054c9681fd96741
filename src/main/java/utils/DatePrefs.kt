/*
 * SharedPreferences helpers that store a Date as epoch milliseconds and compare dates by calendar
 * day.
 */
package utils

import android.content.SharedPreferences
import android.text.TextUtils
import java.text.SimpleDateFormat
import java.util.Date

fun SharedPreferences.getDateOrDefault(key: String, default: Date): Date {
    // Long.MIN_VALUE marks a missing key, so a stored value equal to it is also read as absent.
    val dayMillis = getLong(key, Long.MIN_VALUE)
    return if (dayMillis != Long.MIN_VALUE) Date(dayMillis) else default
}

fun Date.isSameDay(other: Date): Boolean {
    // Two dates count as the same day when their default-locale date strings match in the default
    // time zone.
    val dateFormatter = SimpleDateFormat.getDateInstance()
    return dateFormatter.format(this) == dateFormatter.format(other)
}

fun Date.isToday(): Boolean = isSameDay(Date())

fun SharedPreferences.Editor.putDate(key: String?, date: Date): SharedPreferences.Editor {
    // A null or empty key writes nothing and returns the editor unchanged.
    return if (!TextUtils.isEmpty(key)) {
        putLong(key, date.time)
    } else {
        this
    }
}
