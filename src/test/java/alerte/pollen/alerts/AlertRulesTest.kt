/*
 * Checks three alert rules as plain functions: the next date an alert rings, which active alert
 * rings first, and whether a forecast reaches an alert's threshold. Calendars come from may in a
 * Sunday-first locale, while alert days run from 1 for Monday to 7 for Sunday. So each expected
 * date also checks the turn of the week from Sunday to Monday.
 */
package alerte.pollen.alerts

import alerte.pollen.domain.entities.Alert
import alerte.pollen.domain.entities.CityForecast
import alerte.pollen.domain.entities.DayForecast
import alerte.pollen.domain.entities.findFirstActiveAlert
import alerte.pollen.domain.enums.Pollen
import alerte.pollen.shouldNotify

import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Plain JUnit: these rules need no Android; dates are taken in a Sunday-first locale. */
class AlertRulesTest {

    /** 2024-05-10 is a Friday, the 12th a Sunday. */
    private fun may(day: Int, hour: Int) = Calendar.getInstance(Locale.US).apply { clear(); set(2024, Calendar.MAY, day, hour, 0) }

    /**
     * Builds an active alert for one day, at 8:00 unless told otherwise; each call gives a new
     * Alert, so tests can change it freely.
     */
    private fun alert(day: Int, hour: Int = 8, active: Boolean = true) =
        Alert().apply { days.add(day); this.hour = hour; isActive = active }

    /** The day of May of the alert's next date, at its hour. */
    private fun nextDay(now: Calendar, day: Int) = alert(day).findNextAlertDate(now)?.let {
        assertEquals(8, it.get(Calendar.HOUR_OF_DAY))
        it.get(Calendar.DAY_OF_MONTH)
    }

    @Test
    fun nextAlarmDateOverTheWeekTurn() {
        val fridayEvening = may(10, 20)
        // Day 1 is Monday, so from Friday the 10th it falls on the 13th, while day 7, Sunday,
        // falls on the 12th.
        assertEquals(13, nextDay(fridayEvening, 1))
        assertEquals(14, nextDay(fridayEvening, 2))
        assertEquals(12, nextDay(fridayEvening, 7))
        // Friday 20:00 is past that day's 8:00, so day 5 goes to the next Friday, the 17th; at
        // 7:00 on the 10th it still rings that same day.
        assertEquals(17, nextDay(fridayEvening, 5))
        assertEquals(10, nextDay(may(10, 7), 5))
        // From Sunday evening, Monday is the 13th and Sunday itself only the 19th, across the
        // locale's week start.
        assertEquals(13, nextDay(may(12, 20), 1))
        assertEquals(19, nextDay(may(12, 20), 7))
    }

    @Test
    fun firstActiveAlertIsTheNextToRingSkippingInactiveAndWrappingTheWeek() {
        val monday = alert(1)
        val fridayNight = alert(5, hour = 21, active = false)
        val saturday = alert(6)
        val alerts = listOf(saturday, fridayNight, monday)
        // At Friday 20:00 the Friday 21:00 alert would come first but is inactive, which leaves
        // Saturday; at 8:00 on Saturday itself, Monday the 13th beats the next Saturday, the 18th.
        assertEquals(saturday, findFirstActiveAlert(alerts, may(10, 20), 0))
        assertEquals(monday, findFirstActiveAlert(alerts, may(11, 8), 0))
        assertNull(findFirstActiveAlert(listOf(fridayNight), may(10, 20), 0))
    }

    @Test
    fun shouldNotifyWhenAChosenPollenReachesTheThreshold() {
        val forecast = CityForecast("101", "Paris", "75001", "Paris", "FR", Date(), mapOf(
            "20240510" to DayForecast("", "", "", "", "", 0, mapOf(Pollen.PLATANE to 7, Pollen.CHENE to 3, Pollen.BOULEAU to 0)),
            "20240511" to DayForecast("", "", "", "", "", 0, mapOf(Pollen.BOULEAU to 9))))
        fun notifies(thresold: Int, vararg pollens: String) =
            shouldNotify(forecast, Alert().apply { this.thresold = thresold; this.pollens.addAll(pollens) })
        // Levels on the 10th: platane 7 reaches 7, and chene 3 reaches 0 and 3 but not 4; bouleau
        // gives false at threshold 0, so its 0 there does not count and the 9 on the 11th is not
        // read.
        assertEquals(listOf(true, true, false, true, false),
            listOf(notifies(7, "chene", "platane"), notifies(0, "chene"), notifies(4, "chene"), notifies(3, "chene"), notifies(0, "bouleau")))
    }
}
