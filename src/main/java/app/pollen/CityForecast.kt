package app.pollen

import timber.log.Timber
import java.util.Date

/**
 * Representation of a city forecast.
 */
data class CityForecast(
    var cityId: String,
    var cityName: String,
    var cityZipcode: String,
    var department: String,
    var country: String,
    var updated: Date,
    var forecast: Map<String, DayForecast>
) {
    /**
     * Returns true if the update time falls within the same day and half-day (AM/PM) as now.
     */
    fun isValidForCurrentTime(): Boolean {
        // Both calendars use the default time zone, so the result depends on the device zone and
        // the moment of the call.
        val now = java.util.Calendar.getInstance()
        val updateCal = java.util.Calendar.getInstance().apply { time = updated }
        // Year is compared too, so the same day of year in another year is not valid.
        return if (now.get(java.util.Calendar.YEAR) == updateCal.get(java.util.Calendar.YEAR) &&
            now.get(java.util.Calendar.DAY_OF_YEAR) == updateCal.get(java.util.Calendar.DAY_OF_YEAR)
        ) {
            // Hours 0-11 count as AM and 12-23 as PM, so an update at 11:59 is no longer valid at
            // 12:00.
            val nowIsAm = now.get(java.util.Calendar.HOUR_OF_DAY) < 12
            val updateIsAm = updateCal.get(java.util.Calendar.HOUR_OF_DAY) < 12
            val isValid = nowIsAm == updateIsAm // Periods relative to current time (AM/PM) must match
            
            Timber.d("====> isForToday check (isValidForCurrentTime): now=${now.get(java.util.Calendar.HOUR_OF_DAY)}, updated=${updateCal.get(java.util.Calendar.HOUR_OF_DAY)}, isValid=$isValid")
            isValid
        } else {
            Timber.d("====> isForToday: Not the same day. isValid=false")
            false
        }
    }
}
