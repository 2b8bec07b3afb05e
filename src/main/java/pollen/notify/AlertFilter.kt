/*
 * Decides whether a forecast should trigger an alert, looking only at the first date entry and at
 * pollens that are both present and selected.
 */
package pollen.notify

import app.pollen.Alert
import app.pollen.CityForecast
import p5.a_2

fun shouldNotify(cityForecast: CityForecast, alert: Alert): Boolean {
    a_2.a("======> shouldNotify alert=$alert")
    val key = cityForecast.forecast.keys.firstOrNull() ?: return false
    val pollens = cityForecast.forecast[key]!!.pollens

    // Pollens present in the forecast and selected in the alert
    val valids = pollens.filter {
        it.value > 0 &&
                alert.pollens.indexOf(it.key) != -1
    }

    if(valids.isEmpty()) {
        return false
    }
    if(alert.threshold == 0) {
        return true
    }
    // For example, with threshold 3 and valid values 2 and 4, the maximum is 4 and 3 <= 4 returns
    // true.
    val bigPollen = valids.entries.maxBy { it.value }

    return alert.threshold <= bigPollen.value
}
