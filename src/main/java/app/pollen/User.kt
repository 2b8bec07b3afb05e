package app.pollen

import timber.log.Timber
import alerte.pollen.domain.enums.Pollen

/**
 * Representation of a user.
 */
data class User(
    var id: Int = -1,
    var cities: List<City> = listOf(),
    var sensitivesPollen: List<String> = listOf(),
    var groups: List<String> = listOf(),
    var nbAlertUpdate: Int = 0,
    var primaryCityId: String? = null,
    var isOldAndroidUser: Boolean = false
) {
    fun getUserSensitivePollens(): List<String> {
        Timber.d("=====> getUserSensitivePollens")
        val validPollenValues = Pollen.values().map { it.type }
        Timber.d("=====> getUserSensitivePollens validPollenValues=$validPollenValues")
        val result = mutableListOf<String>()
        for (pollen in sensitivesPollen) {
            // Blank entries and values unknown to Pollen are dropped. Input order is kept, and
            // duplicates are not removed.
            if (!pollen.isBlank() && pollen in validPollenValues) {
                result.add(pollen)
            }
        }
        return result
    }
}
