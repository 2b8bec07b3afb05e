/*
 * Text helpers for lists and labels. One reorders items by a typed search prefix, comparing each
 * item's lowercased toString. The other maps country codes to localized names taken from the app's
 * string resources.
 */
package alerte.pollen.utils

import alerte.pollen.App
import alerte.pollen.R

/**
 * Sorts once per character of search with the prefix typed so far; "fr" sorts by "f", then by
 * "fr". The last pass fully orders non-equal strings, so it alone decides the result. An empty
 * search returns an unsorted copy.
 */
fun <T> orderBySearchTerm(search: String, items: List<T>): MutableList<T> {
    val wordBuilder = StringBuilder()

    var orderedList = items.toMutableList()

    for (char in search) {
        wordBuilder.append(char)
        val word = wordBuilder.toString().toLowerCase()

        // Items starting with the typed prefix come first, then alphabetical order
        orderedList = orderedList.sortedWith { o1: T, o2: T ->
            val arg1 = o1.toString().toLowerCase()
            val arg2 = o2.toString().toLowerCase()

            when {
                arg1.startsWith(word) && !arg2.startsWith(word) -> -1
                // Because && binds tighter than ||, this returns 1 when only o2 matches, or when
                // neither or both match and arg1 is larger. Example with word "b": "apple" vs
                // "banana" gives 1, so "banana" comes first.
                !arg1.startsWith(word) && arg2.startsWith(word) || arg1 > arg2 -> 1
                arg1 < arg2 -> -1
                else -> 0
            }
        }.toMutableList()
    }

    return orderedList
}

/**
 * Expects "UK" rather than "GB". Unknown codes and a missing App instance both give an empty
 * string.
 */
fun countryName(isoCode: String): String {
    val applicationContext = App.instance?.applicationContext

    return if (applicationContext != null) {
        when (isoCode) {
            "FR" -> applicationContext.getString(R.string.country_france)
            "UK" -> applicationContext.getString(R.string.country_united_kingdom)
            "BE" -> applicationContext.getString(R.string.country_belgium)
            "CH" -> applicationContext.getString(R.string.country_switzerland)
            "DE" -> applicationContext.getString(R.string.country_germany)
            "ES" -> applicationContext.getString(R.string.country_spain)
            "IT" -> applicationContext.getString(R.string.country_italy)
            "NL" -> applicationContext.getString(R.string.country_netherland)
            "PT" -> applicationContext.getString(R.string.country_portugal)
            "SE" -> applicationContext.getString(R.string.country_sweden)
            "DK" -> applicationContext.getString(R.string.country_danemark)
            "FI" -> applicationContext.getString(R.string.country_finland)
            else -> ""
        }
    } else {
        ""
    }

}
