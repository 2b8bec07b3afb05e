/*
 * Gson model pairing the "morn" and "noon" readings, either of which stays null when absent.
 */
package alerte.pollen.data.api.v1.models

import com.google.gson.annotations.SerializedName

internal class Weather {

    @SerializedName("noon")
    var afternoonWeather: WeatherData? = null
        private set

    @SerializedName("morn")
    var morningWeather: WeatherData? = null
        private set
}
