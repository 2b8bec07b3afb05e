/*
 * Stores and reads the daily forecast report threshold as an int in shared preferences under
 * PREF_FIRST_REPORT_THRESHOLD, returning 0 when none was saved.
 */
package alerte.pollen.alert_legacy.dailyForecastNotification

import alerte.pollen.utils.getPref
import alerte.pollen.utils.setPref

import android.content.Context

const val DAILY_FORECAST_NOTIFICATION_ID = 4567

@Deprecated ("use Alert entity to create alert thresold")
fun setReportThresold(c: Context, threshold: Int){
    setPref(c){
        it.putInt(PREF_FIRST_REPORT_THRESHOLD, threshold)
    }
}

@Deprecated ("use Alert entity to read alert thresold")
fun getReportThresold(c: Context): Int {
    return getPref(c).getInt(PREF_FIRST_REPORT_THRESHOLD, 0)
}

const val PREF_FIRST_REPORT_THRESHOLD = "PREF_MORNING_REPORT_THRESOLD"
