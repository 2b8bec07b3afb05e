/*
 * Converts v2 API models into domain entities: a city forecast keyed by date, each day's weather
 * and pollen, and autocomplete city lists. A missing string falls back to "" and a missing number
 * to a fixed default, so these mappers pass no API nulls into the entities. Date parsing may throw
 * ParseException, which mapApiForecast declares.
 */
package alerte.pollen.data.api.v2

import alerte.pollen.data.api.AutocompleteResult
import alerte.pollen.data.api.v2.models.ApiCity
import alerte.pollen.data.api.v2.models.ApiDayForecast
import alerte.pollen.data.api.v2.models.ApiForecast
import alerte.pollen.data.api.v2.models.ApiPollen
import alerte.pollen.domain.entities.City
import alerte.pollen.domain.entities.CityForecast
import alerte.pollen.domain.entities.DayForecast
import alerte.pollen.domain.enums.Pollen
import alerte.pollen.domain.enums.getPollenEnumByType
import alerte.pollen.utils.DateUtil.formatDateApi
import alerte.pollen.utils.DateUtil.parseDate
import alerte.pollen.utils.DateUtil.parseDatetimeApi

import java.text.ParseException
import java.util.Calendar
import java.util.Date

/**
 * Builds a four-day map from day1 to day4, keyed by consecutive dates that start at forecastDate.
 */
@Throws(ParseException::class)
fun mapApiForecast(apiForecast: ApiForecast): CityForecast {
    val forecastDateCalendar = parseDate(apiForecast.forecastDate)
    val forecastDate1 = forecastDateCalendar.time
    // One Calendar is advanced in place, and each read of .time returns a separate Date, so the
    // four dates stay distinct. Adding a day on the last day of a month rolls over into the next
    // month.
    forecastDateCalendar.add(Calendar.DAY_OF_MONTH, 1)
    val forecastDate2 = forecastDateCalendar.time
    forecastDateCalendar.add(Calendar.DAY_OF_MONTH, 1)
    val forecastDate3 = forecastDateCalendar.time
    forecastDateCalendar.add(Calendar.DAY_OF_MONTH, 1)
    val forecastDate4 = forecastDateCalendar.time
    val forecastMap: MutableMap<String, DayForecast> = mutableMapOf()

    // Day 1 is keyed by the API's own date string when present, while days 2 to 4 are keyed by
    // formatDateApi output; a null day still gets an entry.
    forecastMap[apiForecast.forecastDate ?: formatDateApi(forecastDate1)] = mapDayForecast(apiForecast.day1)
    forecastMap[formatDateApi(forecastDate2)] = mapDayForecast(apiForecast.day2)
    forecastMap[formatDateApi(forecastDate3)] = mapDayForecast(apiForecast.day3)
    forecastMap[formatDateApi(forecastDate4)] = mapDayForecast(apiForecast.day4)

    // updated falls back to the current time when forecastUpdated is null, and toMap hands the
    // entity a read-only copy of the map.
    return CityForecast(
        cityId = apiForecast.cityId?.toString()?.trim() ?: "",
        cityName = apiForecast.cityName ?: "",
        cityZipcode = apiForecast.postalCode ?: "",
        department = apiForecast.department ?: "",
        country = apiForecast.country ?: "",
        updated = apiForecast.forecastUpdated?.let { parseDatetimeApi(it) } ?: Date(),
        forecast = forecastMap.toMap(),
    )
}

/**
 * Each name goes through getPollenEnumByType, with a null name passed as "", and a null level
 * becomes 0. When two entries resolve to the same Pollen, the later level wins.
 */
fun mapApiPollen(apiPollens: List<ApiPollen>): Map<Pollen, Int> {
    val pollenLevels = mutableMapOf<Pollen, Int>()
    apiPollens.forEach { pollenData ->
        pollenLevels[getPollenEnumByType(pollenData.name ?: "")] = pollenData.level ?: 0
    }
    return pollenLevels
}

/**
 * A null day still yields a DayForecast with empty strings, icon -1 and no pollen. The morning
 * temperature comes from the morning reading and the rest from the afternoon. Math.round takes halves
 * upward, so 12.5 becomes "13".
 */
fun mapDayForecast(apiDayForecast: ApiDayForecast?): DayForecast =
    DayForecast(
        temperatureMorning = apiDayForecast?.weather?.morning?.temperatureDegree?.let { Math.round(it).toString() }
            ?: "",
        temperatureAfternoon = apiDayForecast?.weather?.afternoon?.temperatureDegree?.let { Math.round(it).toString() }
            ?: "",
        windForce = apiDayForecast?.weather?.afternoon?.windForceKph?.let { Math.round(it).toString() } ?: "",
        windDirection = apiDayForecast?.weather?.afternoon?.windDirection?.let {
            Math.round(
                it
            ).toString()
        } ?: "",
        description = apiDayForecast?.weather?.afternoon?.description ?: "",
        icon = apiDayForecast?.weather?.afternoon?.icon ?: -1,
        pollens = mapApiPollen(apiDayForecast?.pollens ?: emptyList()),
    )

/**
 * A count of 0 returns an empty list even if results holds items. Otherwise each result becomes a
 * City in order, with the zipcode stored as cityArea and the country defaulting to "FR".
 */
fun mapApiCity(apiCityResult: AutocompleteResult<ApiCity>): List<City> {
    val cities = mutableListOf<City>()
    if (apiCityResult.count == 0) return cities
    if (apiCityResult.results.isNotEmpty()) {
        apiCityResult.results.forEach { apiCity ->
            cities.add(
                City(
                    id = apiCity.id?.toString() ?: "",
                    name = apiCity.name ?: "",
                    cityArea = apiCity.zipcode ?: "",
                    latitude = apiCity.latitude?.toString() ?: "",
                    longitude = apiCity.longitude?.toString() ?: "",
                    country = apiCity.country?.toString() ?: "FR",
                )
            )
        }
    }
    return cities
}
