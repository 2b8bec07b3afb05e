/*
 * Formats and parses dates with fixed patterns: compact yyyyMMdd keys, a full date-time pattern,
 * and labels worded "le … à …".
 */
package app.date

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

val DATE_FORMAT = SimpleDateFormat("yyyyMMdd", Locale.getDefault())

fun formatDate(date: Date): String = DATE_FORMAT.format(date)

val DATE_TIME_PATTERN = "yyyyMMdd HH:mm:ss"

fun parseDate(date: String): Date? = DATE_FORMAT.parse(date)

val DATE_LABEL_FORMAT = SimpleDateFormat("'le' dd/MM/yyyy", Locale.getDefault())
val DATE_TIME_LABEL_FORMAT = SimpleDateFormat("'le' dd/MM/yyyy 'à' HH:mm", Locale.getDefault())

fun formatDateTimeLabel(date: Date): String = DATE_TIME_LABEL_FORMAT.format(date)

/**
 * Returns the current time when parsing yields null or a different year than now. For example,
 * "20230101 08:00:00" read during 2024 gives now.
 */
fun parseDateOrNow(date: String): Date {
    val nowDate = Date()
    val parsedDate = SimpleDateFormat(DATE_TIME_PATTERN, Locale.getDefault()).parse(date)
    if (parsedDate == null || parsedDate.year != nowDate.year)
        return nowDate

    return parsedDate
}

/**
 * A null date leaves the calendar at the current time. Otherwise it holds that yyyyMMdd day at
 * midnight.
 */
fun calendarOf(date: String?): Calendar {
    val calendar = Calendar.getInstance()
    if (date != null) {
        calendar.time = parseDate(date)
    }
    return calendar
}
