/*
 * Schedules and cancels real-time-clock wake-up alarms through the system AlarmManager. setAlarm
 * picks the most precise idle-permitted call the device allows, and cancelAlarm clears both the
 * PendingIntent and any alarm registered with it.
 */
package alerte.pollen.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

fun setAlarm(context: Context, triggerAtMillis: Long, pendingIntent: PendingIntent) {
    val alarmManager = (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    // On Android 12 and later, exact alarms need permission. Without it the alarm is set
    // inexactly, so it may fire later than triggerAtMillis.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis,
                pendingIntent
            )
        } else {
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis,
                pendingIntent
            )
        }
    } else {
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerAtMillis,
            pendingIntent
        )
    }
}

fun cancelAlarm(context: Context, pendingIntent: PendingIntent) {
    // The alarm is matched by this PendingIntent, so it must match the one given to setAlarm.
    pendingIntent.cancel()
    val alarmManager = (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    alarmManager.cancel(pendingIntent)
}
