/*
 * Keys shared with callers: the extra that carries the picked city, and a tag.
 */
@file:JvmName("SearchCityActivityKt")

package alerte.pollen.searchCity

val SEARCH_CITY_EXTRA = "search_city_extra"
val TAG_SearchCityActivity = "SearchCityActivity"
