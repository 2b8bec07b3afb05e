/*
 * Adds an optional weather block to the fields inherited from Forecast.
 */
package alerte.pollen.data.api.v1.models

import com.google.gson.annotations.SerializedName

internal class WeatherForecast : Forecast() {

    @SerializedName("weather")
    var weather: Weather? = null
        private set
}
