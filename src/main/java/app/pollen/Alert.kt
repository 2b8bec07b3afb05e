/*
 * Models a pollen alert for a city that fires on a set of week days at one hour and minute, and
 * works out when it next fires. nextOccurrence converts the Calendar's day through
 * convertCalendarDayToDayOfWeek, asks findNextDay which listed day comes next, and then moves a
 * copy of that Calendar forward to it. Equality and hashing cover every field. toString shows only
 * the id, while describe lists all fields.
 */
package app.pollen

import alerte.pollen.domain.enums.convertCalendarDayToDayOfWeek
import java.util.Calendar

data class Alert(
        var alertId: Int?,
        var threshold: Int,
        var cityId: String,
        var pollens: List<String>,
        var days: List<Int>,
        var hour: Int,
        var minutes: Int,
        var isActive: Boolean,
        var timezoneId: String?,
        var utcOffsetMinutes: Int?
) {
    /**
     * Compute the next occurrence of this alert after [now], or null if there is none.
     */
    fun nextOccurrence(now: Calendar): Calendar? {
        // With no days nothing can be scheduled, so null is returned before any date work.
        if (days.isEmpty()) return null

        val today = convertCalendarDayToDayOfWeek(now.get(Calendar.DAY_OF_WEEK))
        val nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val alarmMinutes = hour * 60 + minutes
        // Reaching the alarm minute already counts as passed, so offset 1 tells findNextDay to
        // skip today.
        val afterToday = nowMinutes >= alarmMinutes

        val nextDay = findNextDay(today, if (afterToday) 1 else 0)
        if (nextDay == -1) return null

        // Working on a clone leaves the caller's Calendar unchanged. Seconds and milliseconds are
        // zeroed so the result sits exactly on hour:minutes.
        val next = now.clone() as Calendar
        next.set(Calendar.HOUR_OF_DAY, hour)
        next.set(Calendar.MINUTE, minutes)
        next.set(Calendar.SECOND, 0)
        next.set(Calendar.MILLISECOND, 0)

        // Example: days [3], today 3, now 10:00, alarm 09:00. findNextDay returns 3, diff is 0 and
        // becomes 7, so the alert lands one week ahead.
        val daysAhead = if (today == nextDay && !afterToday) {
            0
        } else {
            val diff = nextDay - today
            if (diff <= 0) diff + 7 else diff
        }
        next.add(Calendar.DAY_OF_MONTH, daysAhead)

        // Guard: ensure the next occurrence is strictly in the future
        return if (next.after(now)) next else null
    }

    fun findNextDay(today: Int, offset: Int): Int {
        if (days.isEmpty()) return -1
        val sorted = days.sorted()
        // Today is accepted only when offset is 0, meaning today's alarm time has not yet passed.
        if (sorted.contains(today) && offset == 0) return today
        val next = sorted.firstOrNull { it > today }
        if (next != null) return next
        // No later day this week: wrap around to the start of the week
        if (today + offset >= 7) return sorted.firstOrNull() ?: -1
        return sorted.firstOrNull { it >= 1 } ?: -1
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Alert) return false
        if (alertId != other.alertId) return false
        if (threshold != other.threshold) return false
        if (cityId != other.cityId) return false
        if (pollens != other.pollens) return false
        if (days != other.days) return false
        if (hour != other.hour) return false
        if (minutes != other.minutes) return false
        if (isActive != other.isActive) return false
        if (timezoneId != other.timezoneId) return false
        if (utcOffsetMinutes != other.utcOffsetMinutes) return false
        return true
    }

    /**
     * HashCode based on the same fields as [equals].
     */
    override fun hashCode(): Int {
        // Nullable fields add 0. Each step multiplies by 31 before adding the next field, in the
        // same order that equals checks them.
        var result = alertId?.hashCode() ?: 0
        result = 31 * result + threshold.hashCode()
        result = 31 * result + cityId.hashCode()
        result = 31 * result + pollens.hashCode()
        result = 31 * result + days.hashCode()
        result = 31 * result + hour.hashCode()
        result = 31 * result + minutes.hashCode()
        result = 31 * result + isActive.hashCode()
        result = 31 * result + (timezoneId?.hashCode() ?: 0)
        result = 31 * result + (utcOffsetMinutes?.hashCode() ?: 0)
        return result
    }

    /**
     * Produce a human readable summary including timezone info for diagnostics.
     */
    fun describe(): String {
        return "Alert(id=$alertId, thresold=$threshold, cityId=$cityId, pollens=$pollens, days=$days, hour=$hour, minutes=$minutes, isActive=$isActive, timezoneId=$timezoneId, utcOffsetMinutes=$utcOffsetMinutes)"
    }

    /**
     * Only the id is printed, so use describe when every field is needed.
     */
    override fun toString(): String = "Alert(id=$alertId)"

        /**
         * Compute a content-based fingerprint.
         * Excludes timezone data (timezoneId, utcOffsetMinutes).
         */
        fun stableHashCode(): Int {
                // The string is joined with dashes, so the order of pollens and days changes the
                // result. isActive is left out along with the timezone fields.
                val base = "${alertId}-${cityId}-${hour}-${minutes}-${threshold}-${pollens.joinToString()}-${days.joinToString()}"
                return kotlin.math.abs(base.hashCode())
        }

    companion object

}
