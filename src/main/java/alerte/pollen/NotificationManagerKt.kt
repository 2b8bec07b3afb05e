/*
 * Decides whether an alert fires. Today's pollens above zero and watched by the alert must exist;
 * then a threshold of 0 accepts any level, and otherwise the highest level must reach the
 * threshold.
 */
@file:JvmName("NotificationManagerKt")

package alerte.pollen

import alerte.pollen.domain.entities.Alert
import alerte.pollen.domain.entities.CityForecast

fun shouldNotify(cityForecast: CityForecast, alert: Alert) : Boolean {
    val key: String = cityForecast.forecast.keys.first()
    val todayForecast = cityForecast.forecast[key]!!

    val pollenWithThresholdForCity = todayForecast.pollens
            .filter { it.value > 0 && alert.pollens.indexOf(it.key.type) != -1 }

    if (pollenWithThresholdForCity.isEmpty()) {
        return false
    }

    if (alert.thresold == 0) {
        return true
    }

    // For example, threshold 3 with values 2 and 4 gives a max of 4, so true.
    val maxPollen = pollenWithThresholdForCity.maxByOrNull { it.value }!!
    return alert.thresold <= maxPollen.value
}
