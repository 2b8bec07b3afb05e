/*
 * Maps each Pollen to a translated name from a string array by ordinal, reads the user's sensitive
 * pollens from a comma-separated preference, and analyses a CityForecast. The forecast functions
 * look only at the entry under the forecast map's first key and keep levels above zero. They
 * either pick the strongest pollen, optionally restricted to a list of Pollen.type strings, or
 * sort the active pollens by level. getRisk turns a numeric level into a localized risk label.
 */
package alerte.pollen.utils.PollenUtil

import alerte.pollen.App
import alerte.pollen.R
import alerte.pollen.domain.entities.CityForecast
import alerte.pollen.domain.entities.DayForecast
import alerte.pollen.domain.enums.Pollen
import alerte.pollen.settings.PREF_SENSITIVES_POLLEN_VALUES
import alerte.pollen.utils.getPref
import android.content.Context
import timber.log.Timber

val MIN_ALLERGY = 0

val MAX_ALLERGY = 5

/**
 * Loaded on first access and then kept, so if App.instance is null at that moment the empty array
 * stays cached.
 */
val pollenNames: Array<String> by lazy { readPollenNames() }

fun Pollen.localizedName(): String {
    // The array is indexed by ordinal, so its order must follow the enum declaration; a shorter
    // array gives "" for the pollens past its end.
    return if (pollenNames.size >= this.ordinal + 1) {
        pollenNames[this.ordinal]
    } else {
        ""
    }
}

fun readPollenNames(): Array<String> {
    val pollenTrans = App.instance?.applicationContext?.resources?.getStringArray(R.array.pollens_translation)
    return pollenTrans ?: emptyArray()
}

fun getUserSensitivesPollen(): List<String> {
    App.instance?.applicationContext?.let { context ->
        val list = arrayListOf<String>()
        val pollenValues = getPref(context).getString(PREF_SENSITIVES_POLLEN_VALUES, "") ?: ""
        Timber.d("====> pollenValues = $pollenValues")
        // A value made only of commas, such as ",,", counts as no selection; otherwise empty
        // pieces are dropped, so "a,,b" gives [a, b].
        if (pollenValues.replace(",", "").isBlank()) {
            return list
        }
        pollenValues.split(",").forEach {
            if (it.isNotEmpty()) {
                list.add(it)
            }
        }
        return list
    }
    return emptyList()
}

fun countPollen(cityForecast: CityForecast, filterPollens: List<String>): Int {
    // first() throws NoSuchElementException when the forecast map is empty.
    val key = cityForecast.forecast.keys.first()
    return getForecastMaxPollen(cityForecast.forecast[key]!!, filterPollens).second
}

fun getForecastMaxPollen(weatherForecast: DayForecast, filterPollens: List<String>): Pair<Pollen?, Int> {
    Timber.d("====> getForecastMaxPollen filterPollens=$filterPollens weatherForecast=$weatherForecast")
    // An empty filter accepts every pollen; e.g. levels {A:2, B:4, C:0} with a filter holding only
    // A's type give (A, 2), with no filter (B, 4), and when nothing passes the result is (null,
    // 0).
    val map = weatherForecast.pollens.filter { (pollen, level) ->
        level > 0 && (filterPollens.isEmpty() || filterPollens.contains(pollen.type))
    }
    val maxPollen = map.maxByOrNull { it.value }

    Timber.d("====> getForecastMaxPollen maxPollen=$maxPollen")

    return if (maxPollen != null) Pair(maxPollen.key, maxPollen.value) else Pair<Pollen?, Int>(null, 0)
}

fun getActivePollens(cityForecast: CityForecast): Map<Pollen, Int> {
    val key = cityForecast.forecast.keys.first()
    // Zero levels are dropped before sorting; keys compare as the text "level-ordinal", e.g. two
    // pollens at level 3 with ordinals 0 and 5 become "3-0" and "3-5", and the ordinal-5 one comes
    // first.
    val pollens = cityForecast.forecast[key]!!.pollens.mapNotNull {
        if (it.value > 0) it.key to it.value
        else null
    }.toMap()
    // Sorted descending by "level-ordinal" so keys stay distinct
    return pollens.toSortedMap(compareByDescending<Pollen> { pollens[it].toString() + "-" + it.ordinal })
}

fun getRisk(c: Context?, pollen: Int): String {
    c?.let { context ->
        return context.getString(
                when {
                    pollen == 0 -> R.string.risk_zero
                    // Ranges: 0 is zero risk, 1 to 29 low, 30 to 59 average, 60 and above high;
                    // negative values fall to low.
                    pollen < 30 -> R.string.risk_low
                    pollen < 60 -> R.string.risk_average
                    else -> R.string.risk_high
                }
        )
    }
    return ""
}
