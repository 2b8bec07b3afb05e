/*
 * Serves city forecasts and city autocompletion from the v2 API, keeping each fetched forecast in
 * an in-memory map by city id for the life of the object. Both calls check network availability
 * only when they would hit the API, and they report its absence as an
 * InternetConnectivityException error.
 */
package alerte.pollen.data.repository

import alerte.pollen.data.api.v2.mapApiCity
import alerte.pollen.data.api.v2.mapApiForecast
import alerte.pollen.data.datasource.ApiConnector
import alerte.pollen.domain.entities.AutocompleteResult
import alerte.pollen.domain.entities.City
import alerte.pollen.domain.entities.CityForecast
import alerte.pollen.domain.exceptions.InternetConnectivityException
import alerte.pollen.domain.helpers.isInternetAvailable
import alerte.pollen.domain.repository.CityRepositoryContract

import android.content.Context

import io.reactivex.Single

import java.util.Locale

import timber.log.Timber

object CityRepository : Repository(), CityRepositoryContract {

    val cityForecasts: MutableMap<String, CityForecast> = mutableMapOf()

    /**
     * Get city forecast
     */
    override fun getCityForecast(context: Context?, cityId: String): Single<CityForecast> {
        // A cached forecast is returned even when offline, and nothing is ever evicted from the
        // map.
        if (cityForecasts.containsKey(cityId)) {
            return Single.just(cityForecasts[cityId])
        } else if (!isInternetAvailable(context)) {
            Timber.d("=====> internet not available")
            return Single.error(InternetConnectivityException())
        } else {
            // The request language is the device locale's language code, such as fr; only
            // successful responses are mapped and cached, so a failed fetch is retried next time.
            return ApiConnector.apiV2.getCityForecast(cityId, Locale.getDefault().language)
                .flatMap {
                    val newCityForecast = mapApiForecast(it)
                    cityForecasts[cityId] = newCityForecast
                    Single.just(newCityForecast)
                }
        }
    }

    /**
     * Autocomplete a city
     */
    override fun autocomplete(context: Context?, search: String?, country: String): Single<AutocompleteResult<City>> {
        // A null or empty search returns an empty result at once, with the search stored as an
        // empty string.
        if (search.isNullOrEmpty()) {
            return Single.just(AutocompleteResult(search ?: "", emptyList()))
        } else if (!isInternetAvailable(context)) {
            Timber.d("=====> internet not available")
            return Single.error(InternetConnectivityException())
        } else {
            return ApiConnector.apiV2.getAutoCompleteCity(search!!, country).map {
                val autoCompleteResult = AutocompleteResult(search, mapApiCity(it))
                return@map autoCompleteResult
            }
        }
    }
}
