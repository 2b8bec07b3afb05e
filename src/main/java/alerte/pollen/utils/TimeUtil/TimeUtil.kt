/*
 * Reports whether the device's local hour is before noon (0–11).
 */
package alerte.pollen.utils.TimeUtil

import java.util.Calendar

fun isMorning(): Boolean {
    val calendar: Calendar = Calendar.getInstance()
    val hour: Int = calendar.get(Calendar.HOUR_OF_DAY)
    return hour in 0..11
}
