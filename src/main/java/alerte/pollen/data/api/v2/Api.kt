package alerte.pollen.data.api.v2

import alerte.pollen.data.api.AutocompleteResult
import alerte.pollen.data.api.v2.models.ApiCity
import alerte.pollen.data.api.v2.models.ApiForecast

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Version 2 of the forecast server API. Paths are relative (no leading slash), so a base URL that
 * carries a path prefix keeps it.
 */
interface Api {

    /** Four-day weather and pollen forecast of one city, by its autocomplete id. */
    @GET("v2/forecast/{cityId}")
    fun getCityForecast(
        @Path("cityId") cityId: String,
        @Query("lang") language: String,
    ): Single<ApiForecast>

    /** Cities of [country] (a code such as "FR") whose name or postal code starts with [search]. */
    @GET("v2/autocomplete")
    fun getAutoCompleteCity(
        @Query("search") search: String,
        @Query("country") country: String,
    ): Single<AutocompleteResult<ApiCity>>
}
