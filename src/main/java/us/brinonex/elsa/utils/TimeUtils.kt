/*
 * Converts millisecond values into clock parts and display strings, elapsed hours or minutes, and
 * back from colon-separated text. Callers can pass -1 as a "never updated" marker to the
 * elapsed-time helpers, and it comes back as -1. Zero or negative durations return null, a zeroed
 * string, or "0:00" depending on the helper.
 */
package us.brinonex.elsa.utils

import java.util.Locale
import java.util.concurrent.TimeUnit

object TimeUtils {

    const val ONE_DAY_MILLIS: Long = 24 * 60 * 60 * 1000
    const val ONE_DAY_SECONDS: Int = 24 * 60 * 60

    @JvmStatic
    fun getFormattedTimeInSec(timeInMilliSec: Long): Int {
        // Gives only the seconds within the minute: 125000 ms becomes 125 s, then 5.
        return if (timeInMilliSec != 0L) (timeInMilliSec / 1000).toInt() % 60 else 0
    }

    @JvmStatic
    fun getHoursExpired(lastUpdatedTime: Long): Int {
        if (lastUpdatedTime == -1L) {
            return -1
        }
        // Whole hours, truncated. A future timestamp gives zero or a negative count.
        return ((System.currentTimeMillis() - lastUpdatedTime) / (1000 * 60 * 60)).toInt()
    }

    @JvmStatic
    fun getTime(timeInMilliSec: Long): Time? {
        if (timeInMilliSec <= 0) {
            return null
        }

        var day = TimeUnit.MILLISECONDS.toDays(timeInMilliSec)
        if (day <= 0) {
            day = 0
        }

        var hours = TimeUnit.MILLISECONDS.toHours(timeInMilliSec) -
                TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(timeInMilliSec))
        if (hours < 0) {
            hours = 0
        }

        var min = TimeUnit.MILLISECONDS.toMinutes(timeInMilliSec) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeInMilliSec))
        if (min < 0) {
            min = 0
        }

        var sec = TimeUnit.MILLISECONDS.toSeconds(timeInMilliSec) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeInMilliSec))
        if (sec < 0) {
            sec = 0
        }

        return Time(day, hours, min, sec)
    }

    @JvmStatic
    fun getTimeInCountDownFormat(remainingTimeMillis: Long, isEventTimer: Boolean): String {
        if (remainingTimeMillis <= 0) {
            return if (isEventTimer) "00:00:00" else "00 : 00 : 00"
        }

        val hours = TimeUnit.MILLISECONDS.toHours(remainingTimeMillis).let { hours ->
            if (hours < 0) {
                0
            } else {
                hours
            }
        }

        val min = (TimeUnit.MILLISECONDS.toMinutes(remainingTimeMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remainingTimeMillis))).let {
            if (it < 0) {
                0
            } else {
                it
            }
        }

        val sec = (TimeUnit.MILLISECONDS.toSeconds(remainingTimeMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remainingTimeMillis))).let {
            if (it < 0) {
                0
            } else {
                it
            }
        }

        // A fixed English locale keeps the digits and separators the same on every device.
        return String.format(Locale.ENGLISH, if (isEventTimer) "%02d:%02d:%02d" else ("%02d : %02d : %02d"), hours, min, sec)
    }

    fun getMinutesExpired(lastUpdatedTime: Long): Int {
        if (lastUpdatedTime == -1L) {
            return -1
        }
        // Same as `getHoursExpired` but in whole minutes.
        return ((System.currentTimeMillis() - lastUpdatedTime) / (1000 * 60)).toInt()
    }

    /**
     * Hours are dropped: 3725000 ms (1 h 2 min 5 s) gives " 2:05". `%2d` pads one-digit minutes
     * with a space.
     */
    fun getTimeInVideoPlayerFormat(milliSeconds: Long): String {
        if (milliSeconds <= 0) {
            return "0:00"
        }

        val min = TimeUnit.MILLISECONDS.toMinutes(milliSeconds) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliSeconds))
        val minutes = if (min < 0) 0 else min

        val sec = TimeUnit.MILLISECONDS.toSeconds(milliSeconds) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliSeconds))
        val seconds = if (sec < 0) 0 else sec

        return String.format(Locale.ENGLISH, "%2d:%02d", minutes, seconds)
    }

    fun isLatestNew(oldTimeStamp: String, latestTimeStamp: String): Boolean {
        if ((!StringUtils.isNullOrEmpty(oldTimeStamp)) &&
                (!StringUtils.isNullOrEmpty(latestTimeStamp))) {
            try {
                val old = oldTimeStamp.toLong()
                val latest = latestTimeStamp.toLong()

                // Compares numerically, and equal timestamps count as new. Empty or non-numeric
                // input falls through to false.
                return (latest >= old)
            } catch (e: NumberFormatException) {

            }
        }

        return false
    }

    class Time(val day: Long, val hours: Long, val minutes: Long, val seconds: Long)

    /**
     * '.' is treated as ':', and three parts are read as minutes, seconds and milliseconds. For
     * example, "1:30.250" gives 60000 + 30000 + 250 = 90250. Any other part count returns 0, and a
     * non-numeric part throws from `toInt`.
     */
    fun timeConvert(time: String): Long {
        var timeString = time
        if (StringUtils.isNullOrEmpty(timeString)) return 0
        timeString = timeString.replace('.', ':')

        val strings = timeString.split(":")
        if (strings.size == 3) {
            var convertedTime: Long = (strings[0].toInt() * 60 * 1000).toLong()
            convertedTime += (strings[1].toInt() * 1000).toLong()
            convertedTime += strings[2].toInt().toLong()
            return convertedTime
        }

        return 0
    }
}
