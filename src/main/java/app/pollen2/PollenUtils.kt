/*
 * Turns a city forecast into pollen figures. It finds the highest level for one day, the active
 * pollens sorted by level, a risk label for a level, and a display name for a pollen type.
 * countPollen builds on getForecastMaxPollen, whose level can be passed to getRiskLabel.
 */
package app.pollen2

import alerte.pollen.R
import android.content.Context
import app.model.PollenType
import app.pollen.CityForecast
import app.pollen.DayForecast
import p5.a_2
import java.util.Locale

fun countPollen(cityForecast: CityForecast, filterPollens: List<String>): Int {
    a_2.a("====> countPollen cityForecast=$cityForecast filterPollens=${filterPollens.joinToString { "$it," }}")
    // Today is the first key in the map's iteration order. An empty forecast gives 0.
    val today = cityForecast.forecast.keys.firstOrNull() ?: return 0
    a_2.a("====> countPollen today=$today")
    val todayForecast = cityForecast.forecast[today]!!
    a_2.a("====> countPollen todayForecast=$todayForecast")
    val maxPollenForecast = getForecastMaxPollen(todayForecast, filterPollens)
    a_2.a("====> countPollen maxPollenForecast=$maxPollenForecast")
    return maxPollenForecast.second
}

fun getActivePollens(cityForecast: CityForecast): Map<PollenType, Int> {
    a_2.a("====> getActivePollens cityForecast=$cityForecast")
        // Here today is the smallest key, so the result does not depend on map order.
        cityForecast.forecast.entries.minByOrNull {
        it.key
    }?.let { todayForecast ->
        val activePollens =
            todayForecast.value.pollens.entries
                .filter { it.key != null && it.value > 0 }
                .associate { it.key!! to it.value }

        if (activePollens.isEmpty()) {
            return emptyMap()
        }

        // The sort is by level, highest first, with ties broken by the PollenType natural order.
        // Without the tiebreak, types with equal levels would compare as equal keys and the sorted
        // map would drop one. For example, {A=20, B=50, C=20} gives B, A, C.
        val valueComparator = compareByDescending<PollenType> { pollen ->
            activePollens[pollen] ?: Int.MIN_VALUE
        }
        return@getActivePollens activePollens.toSortedMap { o1, o2 ->
            val diff = valueComparator.compare(o1, o2)
            if (diff == 0) o1.compareTo(o2) else diff
        }
    }

    return emptyMap()
}

fun getForecastMaxPollen(
    weatherForecast: DayForecast,
    filterPollens: List<String>,
): Pair<PollenType?, Int> {
    a_2.a("====> getForecastMaxPollen filterPollens=$filterPollens weatherForecast=$weatherForecast")
    val pollens = weatherForecast.pollens

    // Keeps known pollens with a positive level, limited to filterPollens codes unless the filter
    // is empty. The highest level wins, and no match gives (null, 0).
    return pollens.filter {
        it.key != null && it.value > 0 && (filterPollens.isEmpty() || filterPollens.contains(it.key!!.code))
    }.maxByOrNull { it.value }.also {
        a_2.a("====> getForecastMaxPollen maxEntry=$it")
    }?.let {
        it.key to it.value
    } ?: null to 0
}

/**
 * Level 0 maps to none, anything else below 30 to low, 30–59 to medium, and 60 or more to high. A
 * null context gives an empty string.
 */
fun getRiskLabel(c: Context?, pollen: Int): String {
    a_2.a("====> getRisk c=$c pollen=$pollen")
    if (c == null) {
        return ""
    }
    return c.getString(
        when {
            pollen == 0 -> R.string.forecast_risk_null
            pollen < 30 -> R.string.forecast_risk_low
            pollen < 60 -> R.string.forecast_risk_mid
            else -> R.string.forecast_risk_hight
        },
    )
}

fun PollenType.getPollenName(context: Context): String {
    // A string resource named pollen_<code> is returned as is. Otherwise the raw code is
    // capitalized, so "abc" becomes "Abc".
    val name = context.resources.getIdentifier("pollen_" + code, "string", context.packageName).let {
        if (it != 0) {
            return context.getString(it)
        }
        code
    }
    return if (name.isNotEmpty()) {
        name.substring(0, 1).uppercase(Locale.ROOT) + name.substring(1)
    } else {
        name
    }
}
