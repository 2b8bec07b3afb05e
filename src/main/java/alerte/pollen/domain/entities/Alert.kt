package alerte.pollen.domain.entities

import alerte.pollen.data.repository.AlertRepository
import alerte.pollen.domain.enums.MyDayOfWeek
import alerte.pollen.domain.enums.Pollen
import alerte.pollen.domain.enums.convertCalendarDayToDayOfWeek
import alerte.pollen.domain.enums.convertDayOfWeekToCalendarDay
import alerte.pollen.domain.enums.getAllDayOfWeekValues
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import timber.log.Timber
import java.util.Calendar

open class Alert() : RealmObject()
{
        @PrimaryKey
        var id: Int = -1

        var thresold: Int = 0

        var _city: City? = null

        var city: City
                get() = _city ?: City()
                set (value) { _city = value }

        var pollens: RealmList<String> = RealmList()

        var days: RealmList<Int> = RealmList()

        var hour: Int = 8

        var minutes: Int = 0

        var isActive: Boolean = false

        // The parameters are not applied: the alert keeps its default values.
        constructor(
                id: Int,
                thresold: Int,
                city: City,
                pollens: RealmList<Pollen>,
                days: RealmList<MyDayOfWeek>,
                hour: Int,
                minutes: Int,
                isActive: Boolean
        ) : this()

        fun isValidAlert(): Boolean {
                // The default id of -1 fails this check.
                return id > 0 && city.id.length > 0 && !pollens.isNullOrEmpty() && !days.isEmpty()
        }

        override fun toString(): String {
                return "Alert(id=$id)"
        }

        fun toDebugString(): String {
                return "Alert(id=$id, thresold=$thresold, city=$city, pollens=$pollens, days=$days, hour=$hour, minutes=$minutes, isActive=$isActive)"
        }

        fun findNextAlertDate(now: Calendar): Calendar? {
                Timber.d("=====> findNextAlertDate")
                if (days.isNullOrEmpty()) {
                        return null
                }

                val today = now.get(Calendar.DAY_OF_WEEK)
                // An alert set for the current minute counts as already passed.
                val isTimeOfAlertAlreadyPassedToday =
                        now.get(Calendar.HOUR_OF_DAY) > hour ||
                                (now.get(Calendar.HOUR_OF_DAY) == hour && now.get(Calendar.MINUTE) >= minutes)
                val todayDayOfWeek = convertCalendarDayToDayOfWeek(today)
                Timber.d("=====> findNextAlertDate today=$today isTimeOfAlertAlreadyPassedToday=$isTimeOfAlertAlreadyPassedToday todayDayOfWeek=$todayDayOfWeek")
                val nextDayOfWeek = findNextAlertDay(days, todayDayOfWeek, isTimeOfAlertAlreadyPassedToday)
                Timber.d("=====> nextDayOfWeek=$nextDayOfWeek")

                // -1 from findNextAlertDay is treated as having no next day.
                if (nextDayOfWeek == -1) {
                        return null
                }

                val nextDayOfWeekCalendarDay = convertDayOfWeekToCalendarDay(nextDayOfWeek)

                // The clone leaves the caller's now untouched. Seconds and milliseconds carry over
                // from now; only the day, hour and minute are replaced.
                val nextAlertDate = now.clone() as Calendar
                // Setting DAY_OF_WEEK stays within the current week, taken Monday first as the
                // days are, whatever the locale; so this date can fall before now.
                nextAlertDate.firstDayOfWeek = Calendar.MONDAY
                nextAlertDate.set(Calendar.DAY_OF_WEEK, nextDayOfWeekCalendarDay)
                nextAlertDate.set(Calendar.HOUR_OF_DAY, hour)
                nextAlertDate.set(Calendar.MINUTE, minutes)
                Timber.d("=====> nextAlertDate=$nextAlertDate")
                Timber.d("=====> nextDayOfWeek=$nextDayOfWeek todayDayOfWeek=$todayDayOfWeek")

                // Same weekday with its time already gone means the next occurrence is one week
                // later.
                if (todayDayOfWeek == nextDayOfWeek && isTimeOfAlertAlreadyPassedToday) {
                        nextAlertDate.add(Calendar.DAY_OF_MONTH, 7)
                }
                else if (nextDayOfWeek < todayDayOfWeek) {
                        Timber.d("==> nextDayOfWeek < todayDayOfWeek nextDayOfWeekCalendarDay=$nextDayOfWeekCalendarDay")
                        // An earlier weekday falls in next week.
                        nextAlertDate.add(Calendar.DAY_OF_MONTH, 7)
                }

                // Any result not strictly after now yields null, so callers never receive a past
                // or current time.
                if (nextAlertDate.timeInMillis <= now.timeInMillis) {
                        return null
                }

                return nextAlertDate
        }
}

/**
 * The weekday (Monday = 1 … Sunday = 7) of the next alert: today when it is one of days and its time
 * has not passed, else the next later day of the week, else the first day of next week; -1 without
 * days.
 */
fun findNextAlertDay(days: List<Int>, today: Int, passedToday: Boolean): Int {
        if (days.isEmpty()) return -1
        val sorted = days.sorted()
        if (sorted.contains(today) && !passedToday) return today
        return sorted.firstOrNull { it > today } ?: sorted.first()
}

/**
 * The active alert that rings first after now plus offsetMinutes, wrapping to the earliest of the
 * week; null when no active alert has a day.
 */
fun findFirstActiveAlert(alerts: List<Alert>?, now: Calendar, offsetMinutes: Int): Alert? {
        val time = now.clone() as Calendar
        time.add(Calendar.MINUTE, offsetMinutes)
        val today = convertCalendarDayToDayOfWeek(time.get(Calendar.DAY_OF_WEEK))
        val nowInWeek = (today * 24 + time.get(Calendar.HOUR_OF_DAY)) * 60 + time.get(Calendar.MINUTE)
        val alertsInWeek = alerts.orEmpty().filter { it.isActive }
                .flatMap { alert -> alert.days.map { day -> Pair((day * 24 + alert.hour) * 60 + alert.minutes, alert) } }
                .sortedBy { it.first }
        return (alertsInWeek.firstOrNull { it.first > nowInWeek } ?: alertsInWeek.firstOrNull())?.second
}

/**
 * The alert of the first version's daily report: every day of the week, given the next free id.
 * The caller saves it.
 */
fun createLegacyAlert(thresold: Int, pollens: List<Pollen>, city: City, hour: Int, minute: Int, isActive: Boolean): Alert =
        Alert().apply {
                this.id = AlertRepository.findNextAlertId()
                this.thresold = thresold
                this.city = city
                this.pollens.addAll(pollens.map { it.type })
                this.days.addAll(getAllDayOfWeekValues())
                this.hour = hour
                this.minutes = minute
                this.isActive = isActive
        }
