package alerte.pollen.domain.entities

import alerte.pollen.domain.enums.MyDayOfWeek
import alerte.pollen.domain.enums.Pollen
import alerte.pollen.domain.enums.convertCalendarDayToDayOfWeek
import alerte.pollen.domain.enums.convertDayOfWeekToCalendarDay
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import timber.log.Timber
import java.util.Calendar
import kotlin.math.min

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
                // Setting DAY_OF_WEEK stays within the current calendar week, so this date can
                // fall before now.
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
                        // An earlier weekday is moved forward by this offset, which is at most 7
                        // days.
                        nextAlertDate.add(Calendar.DAY_OF_MONTH, min(7, nextDayOfWeekCalendarDay + 2))
                }

                // Any result not strictly after now yields null, so callers never receive a past
                // or current time.
                if (nextAlertDate.timeInMillis <= now.timeInMillis) {
                        return null
                }

                return nextAlertDate
        }
}
