/*
 * Resolves countries through the parallel string arrays countries and countries_codes, which must
 * share order and length, and maps codes to flag drawables. getActiveCountries filters both arrays
 * together, keeping the entries whose code is not in getCountriesDisabled.
 */
package alerte.pollen.utils

import alerte.pollen.R
import android.content.Context
import timber.log.Timber

fun getCountryCode(context: Context, country: String): String? {
    Timber.d("===> getCountryCode country=$country")
    val countries = context.resources.getStringArray(R.array.countries)
    val countriesCodes = context.resources.getStringArray(R.array.countries_codes)
    // The name must match exactly, including case. No match returns null instead of indexing with
    // -1.
    val position = countries.indexOf(country).takeIf { it != -1 }
    return position?.let { countriesCodes[it] }
}

fun getFlagForCountry(countryCode: String): Int? {
    // Only these twelve codes have flags. Any other code, including a lowercase one, returns null.
    return when (countryCode) {
        "DE" -> R.drawable.ic_list_de
        "CH" -> R.drawable.ic_list_ch
        "FR" -> R.drawable.ic_list_fr
        "BE" -> R.drawable.ic_list_be
        "ES" -> R.drawable.ic_list_es
        "IT" -> R.drawable.ic_list_it
        "UK" -> R.drawable.ic_list_uk
        "NL" -> R.drawable.ic_list_nl
        "DK" -> R.drawable.ic_list_dk
        "SE" -> R.drawable.ic_list_se
        "FI" -> R.drawable.ic_list_fi
        "PT" -> R.drawable.ic_list_pt
        else -> null
    }
}

fun getActiveCountries(context: Context): Pair<List<String>, List<String>> {
    val countriesDisabled = getCountriesDisabled()
    val countries = context.resources.getStringArray(R.array.countries)
    val countriesCodes = context.resources.getStringArray(R.array.countries_codes)

    val activeCountries: MutableList<String> = ArrayList()
    val activeCountriesCodes: MutableList<String> = ArrayList()

    // Names are read at the same index as codes, so the two returned lists stay aligned. A
    // countries array shorter than the codes array would throw here.
    for ((index, code) in countriesCodes.withIndex()) {
        if (!countriesDisabled.contains(code)) {
            activeCountriesCodes.add(code)
            val country = countries[index]
            activeCountries.add(country)
        }
    }

    return Pair(activeCountries, activeCountriesCodes)
}
