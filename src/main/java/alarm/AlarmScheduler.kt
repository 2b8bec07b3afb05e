/*
 * Schedules and cancels broadcast alarms that carry an alert's ID to AlarmReceiver. Both schedule
 * and cancelAlarm build their PendingIntent through createPendingIntent, so a cancel finds the
 * alarm only when the alert yields the same stableHashCode request code it had when scheduled.
 * schedule skips an alert that has no next occurrence or whose occurrence is already past. Both
 * paths catch exceptions and log them instead of throwing them to the caller.
 */
package alarm

import alerte.pollen.alarm.AlarmReceiver
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.app.PendingIntent.FLAG_NO_CREATE
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.content.Context
import android.content.Intent
import app.logging.Logger
import app.platform.AlarmScheduler as PlatformAlarmScheduler
import app.pollen.Alert
import O2.h_2
import java.util.Calendar

internal class AlarmScheduler(private val context: Context): Scheduler {

    override fun schedule(alert: Alert) {
        Logger.log("=====> scheduleAlarm alert=${alert.describe()}")

        val now = Calendar.getInstance()
        // nextOccurrence returns null when the alert has no upcoming time; that case falls to the
        // outer else branch and nothing is scheduled.
        val nextAlert = alert.nextOccurrence(now)
        if (nextAlert != null) {
            val alertTimeMillis = nextAlert.timeInMillis
            Logger.log("=====> alertTimeMillis = $alertTimeMillis")

            // Compared against a fresh clock reading rather than now, so an occurrence that passed
            // while it was being computed is also rejected.
            if (alertTimeMillis < Calendar.getInstance().timeInMillis) {
                Logger.log("=====> Attempted to set an alarm in the past. Aborting.")
                h_2.e().h("scheduleAlarm: Attempted to set an alarm in the past.")
            } else {
                try {
                    val alarmIntent = createPendingIntent(alert)
                    if (alarmIntent != null) {
                        PlatformAlarmScheduler.scheduleAlarm(context, alertTimeMillis, alarmIntent)
                        Logger.log("=====> Alarm set for alert ID ${alert.alertId} at $alertTimeMillis")
                        h_2.e().h("scheduleAlarm: Alarm set for alert ID ${alert.alertId} at $alertTimeMillis")
                    } else {
                        Logger.log("=====> Alarm not set for alert ID ${alert.alertId}")
                        h_2.e().h("scheduleAlarm: Alarm not set for alert ID ${alert.alertId}")
                    }
                } catch (ex: Exception) {
                    Logger.error(ex, "scheduleAlarm: Failed for alert ID ${alert.alertId}")
                    h_2.e().i(ex)
                }
            }
        } else {
            Logger.log("=====> No next alert date found. Alarm not set.")
            h_2.e().h("scheduleAlarm: No next alert date found for alert ID ${alert.alertId}. Alarm not set.")
        }
    }

    fun cancelAlarm(alert: Alert): Boolean {
        Logger.log("=====> cancelAlarm alert=$alert")

        return try {
            // Passing true selects FLAG_NO_CREATE, so a null result means no matching alarm
            // exists, and the method returns false without calling the platform scheduler.
            val pendingIntent = createPendingIntent(alert, true)
            if (pendingIntent != null) {
                PlatformAlarmScheduler.cancelAlarm(context, pendingIntent)
                Logger.log("=====> cancelAlarm success")
                true
            } else {
                Logger.log("=====> cancelAlarm: Alarm not found for alert ID ${alert.alertId}")
                false
            }
        } catch (ex: Exception) {
            Logger.error(ex, "=====> cancelAlarm: Failed")
            h_2.e().i(ex)
            false
        }
    }

    fun createPendingIntent(alert: Alert, cancel: Boolean = false): PendingIntent? {

        val alarmIntent = Intent(context, AlarmReceiver::class.java).apply {
            // A null alertId is sent as -1. Extras are not part of PendingIntent matching, so this
            // value does not tell one alarm from another.
            putExtra("EXTRA_ALERT_ID", alert.alertId ?: -1)
        }
        // When cancelling, FLAG_NO_CREATE yields null if no matching alarm exists.
        val pendingFlag = if (cancel) FLAG_NO_CREATE else FLAG_UPDATE_CURRENT

        // Android requires an explicit mutability flag for apps targeting API 31 or higher.
        val flag =  pendingFlag or FLAG_IMMUTABLE
        // The alert's stableHashCode is the request code.
        Logger.log("=====> createAlarmPendingIntent alert.uniqueKey=${alert.stableHashCode()}")
        // PendingIntents match on request code plus the intent's action, data, type and component,
        // so with a fixed receiver class the request code alone separates one alert's alarm from
        // another's; FLAG_UPDATE_CURRENT replaces the extras of an existing match.
        return PendingIntent.getBroadcast(context, alert.stableHashCode(), alarmIntent, flag)
    }
}
