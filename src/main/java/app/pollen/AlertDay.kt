package app.pollen

/**
 * A lightweight view of an [Alert] scheduled on a specific day/time.
 * Used by [AlertSelector] to choose the next alert efficiently.
 *
 * @property dayOfWeek The day of week
 * @property hour The hour of day (0-23)
 * @property minutes The minutes (0-59)
 * @property alertId The alert ID
 * @property alert The underlying [Alert]
 */
data class AlertDay(
        val dayOfWeek: Int,
        val hour: Int,
        val minutes: Int,
        val alertId: Int?,
        val alert: Alert
)
