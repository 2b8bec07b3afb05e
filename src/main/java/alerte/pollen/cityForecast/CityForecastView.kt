/*
 * Lets the forecast page turn day strings into weekday names and icon codes into drawables.
 */
package alerte.pollen.cityForecast

import android.graphics.drawable.Drawable
import java.text.ParseException

interface CityForecastView{
    @Throws(ParseException::class)
    fun getWeekDay(day: String) : String
    fun getWeatherDrawable(iconType:Int?) : Drawable?
}
