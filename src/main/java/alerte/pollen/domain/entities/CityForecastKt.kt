/*
 * Builds placeholder forecasts and checks whether a forecast carries complete data.
 */
@file:JvmName("CityForecastKt")

package alerte.pollen.domain.entities

import java.util.Date

/**
 * A null id becomes "", and updated is the moment of creation. The result never passes isValid,
 * because its name is empty.
 */
fun emptyCityForecast(cityId: String?): CityForecast = CityForecast(
    cityId = cityId.orEmpty(),
    cityName = "",
    cityZipcode = "",
    department = "",
    country = "",
    updated = Date(),
    forecast = emptyMap()
)

/**
 * Needs all five text fields non-empty and at least one forecast entry; the updated date is not
 * checked.
 */
fun CityForecast.isValid() =
    cityId.isNotEmpty() &&
            cityName.isNotEmpty() &&
            cityZipcode.isNotEmpty() &&
            department.isNotEmpty() &&
            country.isNotEmpty() &&
            forecast.isNotEmpty()
