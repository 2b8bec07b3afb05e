/*
 * Declares city lookups as RxJava Singles: autocomplete takes a nullable context and search text
 * plus a country, and forecasts are fetched by a string city id.
 */
package alerte.pollen.domain.repository

import alerte.pollen.domain.entities.AutocompleteResult
import alerte.pollen.domain.entities.City
import alerte.pollen.domain.entities.CityForecast
import android.content.Context
import io.reactivex.Single

interface CityRepositoryContract {
    fun autocomplete(
            context: Context?,
            search: String?,
            country: String
    ): Single<AutocompleteResult<City>>

    fun getCityForecast(context: Context?, cityId: String): Single<CityForecast>
}
