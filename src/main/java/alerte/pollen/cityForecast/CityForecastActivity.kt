package alerte.pollen.cityForecast

/**
 * Intent extra key for the id of the city whose forecast is opened.
 */
const val INTENT_KEY_FORECAST_CITY_ID = "INTENT_KEY_FORECAST_CITY_ID"
const val PREF_IS_APP_RATED = "PREF_IS_APP_RATED"

val TAG_CityForecastActivity : String = "CityForecastActivity"
val TAG_CityForecastPagerAdapter: String = "CityForecastPagerAdapter"
