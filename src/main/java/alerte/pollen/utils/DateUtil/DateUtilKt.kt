/*
 * Converts between Date or Calendar values and the compact API formats "yyyyMMdd" and "yyyyMMdd
 * HH:mm:ss", and formats dates for display with French literal prefixes. The Calendar helpers wrap
 * the Api parsing functions. Formatting and date parsing use the shared formatter instances
 * declared below, while the datetime parser builds a new formatter on each call.
 */
package alerte.pollen.utils.DateUtil

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

val FORMAT_API_DATE = "yyyyMMdd"

val FORMAT_API_DATETIME = "yyyyMMdd HH:mm:ss"

val dateFormatApi: SimpleDateFormat =
    SimpleDateFormat(FORMAT_API_DATE, Locale.getDefault())

val dateFormatHuman: SimpleDateFormat =
    SimpleDateFormat("'le' dd/MM/yyyy", Locale.getDefault())

val datetimeFormatHuman: SimpleDateFormat =
    SimpleDateFormat("'le' dd/MM/yyyy 'à' HH:mm", Locale.getDefault())

/**
 * A null string yields a Calendar set to the current time; a string that does not start with a
 * yyyyMMdd date makes SimpleDateFormat.parse throw ParseException.
 */
fun parseDate(date: String?): Calendar {
    val calendar = Calendar.getInstance()
    if (date != null) {
        calendar.time = parseDateApi(date)
    }
    return calendar
}

fun parseDatetime(date: String): Calendar {
    val calendar = Calendar.getInstance()
    calendar.time = parseDatetimeApi(date)
    return calendar
}

/**
 * Returns Calendar's day constant, from Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
 */
fun getDayOfWeek(date: String): Int {
    val calendar = Calendar.getInstance()
    calendar.time = parseDateApi(date)
    return calendar.get(Calendar.DAY_OF_WEEK)
}

fun parseDateApi(date: String): Date? = dateFormatApi.parse(date)

// Falls back to the current date when the parsed date is missing or not in the current year
fun parseDatetimeApi(date: String): Date {
    val now = Date()
    val parsedDate = SimpleDateFormat(FORMAT_API_DATETIME, Locale.getDefault()).parse(date)
    // Date.year counts from 1900 for both values, so this compares only the calendar year.
    return if (parsedDate != null && parsedDate.year == now.year) {
        parsedDate
    } else {
        now
    }
}

/**
 * Uses Date.toString, not any of the formatters in this file.
 */
fun currentDateTimeFormated() = Date().toString()

fun currentDateApiFormat(): String = formatDateApi(Date())

fun formatDateApi(date: Date): String = dateFormatApi.format(date)

fun formatDateHuman(date: Date): String = dateFormatHuman.format(date)

fun formatDatetimeHuman(date: Date): String = datetimeFormatHuman.format(date)
