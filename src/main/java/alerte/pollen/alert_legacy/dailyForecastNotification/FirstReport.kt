package alerte.pollen.alert_legacy.dailyForecastNotification

import alerte.pollen.utils.getPref

import android.content.Context

/**
 * hour of daily forecast e.g. 8
 */
@Deprecated("use Alert entity to get alert time")
fun getFirstReportHour(c: Context?): Int {
    // A null context falls back to the default 8:00 instead of failing.
    c ?: return DEFAULT_HOUR_OF_FIRST_REPORT
    return getPref(c).getInt(PREF_HOUR_OF_FIRST_REPORT, DEFAULT_HOUR_OF_FIRST_REPORT)
}

/**
 * minute of daily forecast e.g. 0 for 8:00 8:05 will be 5
 */
@Deprecated("use Alert entity to get alert time")
fun getFirstReportMinute(c: Context?): Int {
    c ?: return DEFAULT_MINUTE_OF_FIRST_REPORT
    return getPref(c).getInt(PREF_MINUTE_OF_FIRST_REPORT, DEFAULT_MINUTE_OF_FIRST_REPORT)
}

/**
 * flag if daily/morning daily forecast is enabled
 */
fun isFirstReportEnabled(c: Context?): Boolean {
    c ?: return false
    // Enabled by default when never set. A null context counts as disabled.
    return getPref(c).getBoolean(PREF_IS_FIRST_REPORT_ENABLED, true)
}


/**
 * request code of the first report notification
 */
val FIRST_REPORT_REQUEST_CODE = 1234

/**
 * request code of the next report notification
 */
val NEXT_REPORT_REQUEST_CODE = 4567
/**
 * default time of daily forecast
 */
val DEFAULT_HOUR_OF_FIRST_REPORT = 8
val DEFAULT_MINUTE_OF_FIRST_REPORT = 0
/**
 * The stored key strings say MORNING. Changing them loses the hour, minute and flags users already
 * saved.
 */
val PREF_HOUR_OF_FIRST_REPORT = "PREF_HOUR_OF_MORNING_REPORT"
val PREF_MINUTE_OF_FIRST_REPORT = "PREF_MINUTE_OF_MORNING_REPORT"
val PREF_IS_SCHEDULED_FIRST_REPORT = "PREF_IS_SCHEDULED_FIRST_MORNING_REPORT"
val PREF_IS_SCHEDULED_NEXT_REPORT = "PREF_IS_SCHEDULED_NEXT_MORNING_REPORT"
val PREF_IS_FIRST_REPORT_ENABLED = "PREF_IS_MORNING_REPORT_ENABLED"
