/*
 * Replaces scheduled alarms with a single one: it cancels all alarms, reloads every alert, and
 * schedules the first active alert found for the Calendar given at construction, emitting that
 * alert or null.
 */
package alerte.pollen.domain.interactor.alerts

import alerte.pollen.domain.entities.Alert
import alerte.pollen.domain.entities.findFirstActiveAlert
import alerte.pollen.domain.interactor.OperationResult
import alerte.pollen.domain.interactor.usecase.SingleUseCase
import alerte.pollen.domain.repository.AlertRepositoryContract
import io.reactivex.Single
import java.util.Calendar

class ScheduleNextAlertInteractor(
    val repository: AlertRepositoryContract,
    val alarmManager: AlarmManagerContract,
    val currentDate: Calendar
) : SingleUseCase<OperationResult<Alert?>>() {

    override fun buildUseCase(): Single<OperationResult<Alert?>> {
        // Each flatMap waits for the previous step, so scheduling only follows a successful cancel
        // and an error skips the rest; the cancel Boolean is ignored.
        return alarmManager
            .cancelAllAlarms()
            .flatMap { repository.findAllAlerts() }
            .flatMap { result ->
                val nextAlertOperationResult: OperationResult<Alert?> = OperationResult<Alert?>(true).apply {
                    // When no alert is returned, nothing is scheduled and data stays null.
                    data = findFirstActiveAlert(result.data, currentDate, 0)
                    data?.let { alarmManager.scheduleAlarm(it) }
                }
                Single.just(nextAlertOperationResult)
            }
    }
}
