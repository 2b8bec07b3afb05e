/*
 * Creates, reads and schedules pollen alerts stored in the alerts table. Each operation is
 * returned as a cold Flow that runs only when it is collected. addFirstMorningReportForCity
 * inserts a default alert, reads back its row id, then collects scheduleNextAlert to arm the
 * alarm. scheduleNextAlert and cancelAllAlarms both collect findAllAlerts, so each alarm decision
 * is based on a fresh read of the whole table. Failures surface differently: some methods emit
 * null outcomes, while findAllAlerts emits nothing at all.
 */
package app.alerts

import alarm.AlarmScheduler
import alarm.BaseAlarmScheduler
import alerte.pollen.App
import app.common.Outcome
import app.db.AppDatabaseHelper
import app.logging.Logger
import app.pollen.Alert
import app.pollen.AlertSelector
import app.pollen.types.PollenType
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class AlertManager {
    /**
     * This create an alert
     */
    fun addFirstMorningReportForCity(cityId: String): Flow<Outcome> {
        Logger.log("=====> addFirstMorningReportForCity")
        return flow {
            try {
                val timezone = TimeZone.getDefault()
                // getOffset includes daylight saving at this moment and returns milliseconds. For
                // example, 7_200_000 / 60000 = 120 minutes for UTC+2.
                val offsetMinutes = timezone.getOffset(System.currentTimeMillis()) / 60000
                // The default alert has threshold 0, covers every pollen type and days 1 to 7, and
                // fires at 09:00. alertId stays null until the database assigns one.
                val alert = Alert(
                    alertId = null,
                    threshold = 0,
                    cityId = cityId,
                    pollens = PollenType.values().toList(),
                    days = listOf(1, 2, 3, 4, 5, 6, 7),
                    hour = 9,
                    minutes = 0,
                    isActive = true,
                    timezoneId = timezone.id,
                    utcOffsetMinutes = offsetMinutes
                )
                // A null database throws, and the catch below turns that into Outcome(null).
                val db = AppDatabaseHelper.openDatabase()
                    ?: throw Exception("Failed to insert alert, db is null")
                // The placeholders must follow the column order. Pollens are stored as
                // comma-joined labels, days as "1,2,3,4,5,6,7", and isActive as 1 or 0.
                db.execSql("INSERT INTO alerts (id, thresold, city_id, pollens, days, hour, minutes, isActive, timezone_id, utc_offset_minutes) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    arrayOf(
                        alert.alertId,
                        alert.threshold,
                        alert.cityId,
                        alert.pollens.joinToString(",") { it.label },
                        alert.days.joinToString(","),
                        alert.hour,
                        alert.minutes,
                        if (alert.isActive) 1 else 0,
                        alert.timezoneId,
                        alert.utcOffsetMinutes
                    )
                )
                // lastInsertId must be read straight after the insert. A null id throws, which
                // leads to Outcome(null).
                alert.alertId = AppDatabaseHelper.lastInsertId()
                if (alert.alertId == null) {
                    throw Exception("Failed to insert alert, id is null")
                }
                Logger.log("=====> addFirstMorningReportForCity alert added id=${alert.alertId}")
                // A scheduler can only be built while the application context is available.
                val alarmMgr = App.instance?.applicationContext?.let {
                    AlarmScheduler(
                        it
                    )
                }
                alarmMgr?.let {
                    var date = Calendar.getInstance()
                    // The next alert is chosen among all stored alerts, not only the new one. An
                    // unsuccessful outcome emits Outcome(null) even though the row was already
                    // inserted.
                    scheduleNextAlert(it, date).collect { outcome ->
                        if (outcome.isSuccess) {
                            emit(Outcome(alert.alertId.toString()))
                        } else {
                            emit(Outcome(null))
                        }
                    }
                } ?: run {
                    // Without a context the alert stays stored but unscheduled, and its id is
                    // still emitted.
                    Logger.log("=====> addFirstMorningReportForCity: App.instance?.applicationContext is null")
                    emit(Outcome(alert.alertId.toString()))
                }
            } catch (error: Exception) {
                Logger.log("=====> addFirstMorningReportForCity error = ${error}")
                Logger.error(error, "addFirstMorningReportForCity: Failed")
                emit(Outcome(null))
            }
        }
    }

    /**
     * Cancel all alarms, by canceling each alerts.
     */
    fun cancelAllAlarms(alarmManager: AlarmScheduler): Flow<Boolean> {
        Logger.log("=====> cancelAllAlarms")
        return flow {
            // If findAllAlerts emits nothing, no alarm is cancelled, yet true is still emitted.
            findAllAlerts().collect {
                it.forEach { alert ->
                    alarmManager.cancelAlarm(alert)
                }
            }
            emit(true)
        }
    }

    /**
     * Finds the alert with the given id, emits null if none is found.
     */
    fun findAlertById(id: Int) = flow {
        var alertFound: Alert? = null
        val db = AppDatabaseHelper.Companion.openDatabase()
        if(db != null) {
            // LIMIT 1 keeps only the first matching row. If toAlert returns null, the result stays
            // null.
            val cursor = db.rawQuery("SELECT * FROM alerts WHERE id = $id LIMIT 1", null)
            if(cursor != null) {
                if(cursor.count > 0) {
                    cursor.moveToFirst()
                    AppDatabaseHelper.Companion.toAlert(cursor)?.let {
                        alertFound = it
                    }
                }
                cursor.close()
            }
        }
        emit(alertFound)
    }

    /**
     * Reads all alerts from the database.
     * Nothing is emitted when the database or the cursor is unavailable.
     */
    fun findAllAlerts(): Flow<List<Alert>> {
        Logger.log("=====> findAllAlerts")
        return flow {
            val alerts = mutableListOf<Alert>()
            val db = AppDatabaseHelper.Companion.openDatabase()
            if(db != null) {
                val cursor = db.rawQuery("SELECT * FROM alerts", null)
                if(cursor != null) {
                    if(cursor.count > 0) {
                        cursor.moveToFirst()
                        // Walks every row from the first until past the last. Rows that toAlert
                        // cannot map are skipped.
                        while (!cursor.isAfterLast) {
                            AppDatabaseHelper.Companion.toAlert(cursor)?.let { alert -> alerts.add(alert)
                            }
                            cursor.moveToNext()
                        }
                    }
                    cursor.close()
                    Logger.log("=====> nb alerts found: ${alerts.size}")
                    // An empty table emits an empty list. A null database or cursor emits nothing,
                    // so collectors get no value.
                    emit(alerts)
                }
            }
        }
    }

    /**
     * Schedule next upcomming alert
     */
    fun scheduleNextAlert(alarmManager: BaseAlarmScheduler, currentDate: Calendar) = flow {
        // The flag becomes true only after schedule returns. If schedule throws, the outcome is
        // false.
        var anAlertIsSelected = false
        try {
            findAllAlerts().collect { alertsList ->
                val alertToSchedule = AlertSelector.findNextAlert(alertsList, currentDate)
                alertToSchedule?.let {
                    Logger.log("=====> alertToSchedule: ${it}")
                    alarmManager.schedule(it)
                    anAlertIsSelected = true
                    Logger.log("=====> Alarm scheduled: $it")
                }
            }
        } catch (e: Exception) {
            // Read or schedule errors are logged, not rethrown, so exactly one outcome is always
            // emitted.
            Logger.error(e, "scheduleNextAlert: Failed")
        }
        emit(Outcome(anAlertIsSelected))
    }
}
