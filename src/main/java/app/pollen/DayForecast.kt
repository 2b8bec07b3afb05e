/*
 * Holds one day's forecast values. Every field except description and pollens may be null, and
 * pollens is the only field that can be reassigned.
 */
package app.pollen

/**
 * Forecast details for a single day.
 */
data class DayForecast(
    val temperatureMorning: String?,
    val temperatureAfternoon: String?,
    val windForce: String?,
    val windDirection: String?,
    val description: String,
    val icon: Int?,
    var pollens: Map<String, String>
) {
    /**
     * Lists the same fields as the generated form, but wraps description in single quotes.
     */
    override fun toString(): String =
        "DayForecast(temperatureMorning=$temperatureMorning, temperatureAfternoon=$temperatureAfternoon, windForce=$windForce, windDirection=$windDirection, description='$description', icon=$icon, pollens=$pollens)"
}
