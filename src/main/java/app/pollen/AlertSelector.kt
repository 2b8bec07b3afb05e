/*
 * Picks the active alert whose next time in the week comes first after a reference time. Each
 * active alert is expanded into one AlertDay per listed day. The entries are sorted by day, hour
 * and minute, and the first one strictly later than now is chosen. If none is later this week, the
 * earliest entry wraps around. Null input, an empty list or no active days gives null.
 */
package app.pollen

import alerte.pollen.domain.enums.convertCalendarDayToDayOfWeek

/**
 * Helper to choose the next alert occurrence given a reference time.
 */
object AlertSelector {
    fun findNextAlert(alerts: List<Alert>?, now: java.util.Calendar): Alert? {
        if (alerts.isNullOrEmpty()) return null

        val today = convertCalendarDayToDayOfWeek(now.get(java.util.Calendar.DAY_OF_WEEK))
        val nowHour = now.get(java.util.Calendar.HOUR_OF_DAY)
        val nowMinute = now.get(java.util.Calendar.MINUTE)

        val activeAlerts = alerts.filter { it.isActive }
        val allAlertsForWeek = mutableListOf<AlertDay>()
        for (alert in activeAlerts) {
            allAlertsForWeek.addAll(alert.days.map {
                AlertDay(dayOfWeek = it, hour = alert.hour, minutes = alert.minutes, alertId = alert.alertId, alert = alert)
            })
        }
        val sortedAlerts = allAlertsForWeek.sortedWith(
                compareBy<AlertDay> { it.dayOfWeek }
                        .thenBy { it.hour }
                        .thenBy { it.minutes }
        )

        for (alertDay in sortedAlerts) {
            // An entry at exactly the current minute is skipped. Example: today 3 at 10:00,
            // entries (2, 08:00) and (3, 09:30). Nothing matches, so the fallback returns the
            // alert at (2, 08:00).
            if (alertDay.dayOfWeek > today ||
                    (alertDay.dayOfWeek == today && alertDay.hour > nowHour) ||
                    (alertDay.dayOfWeek == today && alertDay.hour == nowHour && alertDay.minutes > nowMinute)) {
                return alertDay.alert
            }
        }

        return sortedAlerts.firstOrNull()?.alert
    }
}
