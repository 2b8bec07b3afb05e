/*
 * Schedules and cancels alert alarms through a single broadcast PendingIntent aimed at
 * AlarmReceiver. The request code and intent target are fixed, and extras do not count when
 * PendingIntents are matched, so at most one alarm is pending: a new schedule replaces the old
 * one, and cancelling with the default id still matches it.
 */
package alerte.pollen

import alerte.pollen.alarm.AlarmReceiver
import alerte.pollen.alerts.EXTRA_ALERT_ID
import alerte.pollen.domain.entities.Alert
import alerte.pollen.domain.interactor.alerts.AlarmManagerContract
import alerte.pollen.utils.cancelAlarm
import alerte.pollen.utils.setAlarm

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import io.reactivex.Single

import java.util.Calendar

import timber.log.Timber

const val ALARM_REQUEST_CODE = 1980

class MyAlarmManager(val context: Context): AlarmManagerContract {


    /**
     * Cancellation is deferred until the Single is subscribed.
     */
    override fun cancelAllAlarms(): Single<Boolean> {
        Timber.d("=====> cancelAllAlarms")
        return Single.fromCallable {
            cancelAlarm(context, createAlarmPendingIntent())
            true
        }
    }

    /**
     * The next date comes from the alert's own schedule relative to now; no alarm is set when
     * there is none or it is already past.
     */
    override fun scheduleAlarm(alert: Alert) {
        Timber.d("=====> scheduleAlarm alert=${alert.toDebugString()}")
        val now = Calendar.getInstance()
        val nextDate = alert.findNextAlertDate(now)
        if(nextDate != null) {
            val alertTimeMillis = nextDate.timeInMillis
            Timber.d("=====> alertTimeMillis = $alertTimeMillis")
            if(alertTimeMillis < Calendar.getInstance().timeInMillis){
                return
            }
            setAlarm(context, alertTimeMillis, createAlarmPendingIntent(alert.id))
        }
    }

    /**
     * The default of -1 serves cancellation only; FLAG_UPDATE_CURRENT replaces the stored alert id
     * with the latest one.
     */
    private fun createAlarmPendingIntent(alertId: Int = -1): PendingIntent{
        return PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, Intent(context, AlarmReceiver::class.java).apply {
            putExtra(EXTRA_ALERT_ID, alertId)
        }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
