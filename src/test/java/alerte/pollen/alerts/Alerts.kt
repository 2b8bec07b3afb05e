/*
 * Helpers shared by the alert tests: they save and read alerts through AlertRepository
 * synchronously, read the alarms held by the shadow AlarmManager, and compute the minute an
 * hour:00 alarm should fall on.
 */
package alerte.pollen.alerts

import alerte.pollen.data.repository.AlertRepository
import alerte.pollen.domain.entities.Alert
import alerte.pollen.domain.entities.City

import android.app.AlarmManager
import android.content.Context

import java.util.Calendar

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Saves an alert on Paris (101) for the given days at hour:00. */
fun saveAlert(days: List<Int>, hour: Int = 8, thresold: Int = 0, pollens: List<String> = listOf("platane")): Alert =
    AlertRepository.addOrUpdateAlert(Alert().apply {
        city = City("101", "Paris", "Paris", "48.85", "2.35", "FR")
        this.days.addAll(days)
        this.hour = hour
        this.thresold = thresold
        this.pollens.addAll(pollens)
        isActive = true
    }).blockingGet().data!!

/**
 * Null when no alert has this id.
 */
fun alert(id: Int): Alert? = AlertRepository.findAlert(id).blockingGet().data

/**
 * Read again on each access, so it shows every alarm scheduled since the last read.
 */
val alarms get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

/** The minute (since the epoch) of the next hour:00 from now, today or tomorrow. */
fun nextMinuteAt(hour: Int): Long {
    val now = Calendar.getInstance()
    // Seconds and milliseconds stay those of now, so at 08:00:30 asking for 8 gives a time equal
    // to now, not after it, and rolls to tomorrow; at 09:30 it also rolls, at 07:10 it stays
    // today.
    val next = (now.clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0) }
    if (!next.after(now)) next.add(Calendar.DAY_OF_MONTH, 1)
    // Integer division drops the kept seconds and gives whole minutes since the epoch.
    return next.timeInMillis / 60_000
}
