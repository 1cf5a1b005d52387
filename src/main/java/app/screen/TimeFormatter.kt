/*
 * Formats epoch-millisecond timestamps as clock or month-day text in the device's default time
 * zone, and turns second counts into HH:mm:ss duration text. Each call builds its own
 * SimpleDateFormat.
 */
package app.screen

import com.google.gson.GsonBuilder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimeFormatter {

    init {
        val builder = GsonBuilder()
        builder.setDateFormat("yyyy-MM-dd HH:mm:ss")
        builder.serializeNulls()
        builder.create()
    }

    fun formatHourMinute(timestamp: Long): String {
        val format = SimpleDateFormat("HH:mm", Locale.CHINESE)
        format.setTimeZone(TimeZone.getDefault())
        return format.format(Date(timestamp))
    }

    fun formatTime(timestamp: Long): String {
        val format = SimpleDateFormat("HH:mm:ss", Locale.CHINESE)
        format.timeZone = TimeZone.getDefault()
        return format.format(Date(timestamp))
    }

    fun formatMonthDay(timestamp: Long): String {
        val format = SimpleDateFormat("MM月dd日", Locale.CHINESE)
        format.timeZone = TimeZone.getDefault()
        return format.format(Date(timestamp))
    }

    fun formatDuration(durationInSecond: Long): String {
        if (durationInSecond == 0L) {
            return "00:00:00"
        }
        var hour = (durationInSecond / 3600).toInt()
        var minute = (durationInSecond / 60 % 60).toInt()
        var second = (durationInSecond % 60).toInt()
        // The shown duration is one second less than the input, borrowing from minutes and hours.
        // For 3600, hour is 1, minute 0 and second -1; minute then goes to -1, which becomes hour
        // 0 and minute 59, giving 00:59:59. Hours only drop when minutes and seconds were both
        // zero, so hour stays at zero or above.
        second -= 1
        if (second < 0) {
            minute--
            if (minute < 0) {
                hour--
                minute = 59
            }
            second = 59
        }
        return StringBuilder().apply {
            append(if (hour < 10) "0$hour" else hour)
            append(":")
            append(if (minute < 10) "0$minute" else minute)
            append(":")
            append(if (second < 10) "0$second" else second)
        }.toString()
    }
}
