/*
 * Abstracts alarms: schedules one alert immediately, and cancels every alarm through a Single.
 */
package alerte.pollen.domain.interactor.alerts

import alerte.pollen.domain.entities.Alert
import io.reactivex.Single

interface AlarmManagerContract {

    fun scheduleAlarm(alert: Alert)
    fun cancelAllAlarms(): Single<Boolean>

}
