/*
 * Describes one day's weather and pollen levels. Text fields are nullable apart from description,
 * and pollens maps each Pollen to an Int. equals and hashCode are written out by hand over all
 * seven constructor values, so the derived getters below play no part in equality.
 */
package alerte.pollen.domain.entities

import alerte.pollen.domain.enums.Pollen

data class DayForecast(
    val temperatureMorning: String?,
    val temperatureAfternoon: String?,
    val windForce: String?,
    val windDirection: String?,
    val description: String,
    val icon: Int?,
    var pollens: Map<Pollen, Int>
) {

    override fun toString(): String {
        return "DayForecast(temperatureMorning=$temperatureMorning, temperatureAfternoon=$temperatureAfternoon, windForce=$windForce, windDirection=$windDirection, description='$description', icon=$icon, pollens=$pollens)"
    }

    /**
     * Two forecasts are equal only when all seven constructor values match, the pollens maps
     * included.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DayForecast) return false

        if (temperatureMorning != other.temperatureMorning) return false
        if (temperatureAfternoon != other.temperatureAfternoon) return false
        if (windForce != other.windForce) return false
        if (windDirection != other.windDirection) return false
        if (description != other.description) return false
        if (icon != other.icon) return false
        return pollens == other.pollens
    }

    /**
     * Hashes the same seven values as equals, using 0 for each null field.
     */
    override fun hashCode(): Int {
        var result = temperatureMorning?.hashCode() ?: 0
        result = 31 * result + (temperatureAfternoon?.hashCode() ?: 0)
        result = 31 * result + (windForce?.hashCode() ?: 0)
        result = 31 * result + (windDirection?.hashCode() ?: 0)
        result = 31 * result + description.hashCode()
        result = 31 * result + (icon?.hashCode() ?: 0)
        result = 31 * result + pollens.hashCode()
        return result
    }

    /**
     * This getter and the next two return 0 whatever the fields hold.
     */
    val maxAllergy: Int
        get() = 0

    val sunFactor: Int
        get() = 0

    val humidityFactor: Int
        get() = 0

    // An Int getter beside the String windForce property; always 0
    fun getWindForce(): Int = 0
}
