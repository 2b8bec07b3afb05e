/*
 * Serves city forecasts from a process-wide map and calls the API only when forced, when nothing
 * is cached, or when the cached forecast is invalid for the current time. A refresh emits a
 * loading outcome first, then the mapped forecast, which replaces the cache entry.
 */
package app.alerts

import app.common.Outcome
import app.logging.Logger
import app.mapper.ForecastMapper
import app.network.ApiClient
import app.pollen.CityForecast
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

class ForecastCache {


    companion object {

        val cache = mutableMapOf<String, CityForecast>()

    }

    fun fetchCityForecast(cityId: String, forceRefresh: Boolean = false): Flow<Outcome> {
        Logger.log("====> fetchCityForecast: $cityId")
        return flow {
            // check cache
            val cached = cache[cityId]
            // The entry is removed before fetching, so a failed fetch leaves nothing cached.
            if(forceRefresh || cached == null || !cached.isValidForCurrentTime()) {
                // invalidate cache
                cache.remove(cityId)
                // no cached data found
                emit(Outcome(isLoading = true))
                val response = ApiClient.api.getForecast(cityId)
                val forecast = ForecastMapper.toCityForecast(response)
                // save in cache
                cache[cityId] = forecast
                // emit
                emit(Outcome(forecast))
            } else {
                // emit cached
                emit(Outcome(cached))
            }
        }.catch { error ->
            Logger.report(error)
            // Errors are reported and then emitted with their cause.
            emit(Outcome(cause = error))
        }
    }


}
