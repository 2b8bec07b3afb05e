/*
 * Handles an alert's alarm broadcast away from the main thread. The notification check runs first,
 * and the next alarm is scheduled after it.
 */
package alerte.pollen.alarm

import alerte.pollen.MyAlarmManager
import alerte.pollen.NotificationManager
import alerte.pollen.alerts.EXTRA_ALERT_ID
import alerte.pollen.data.repository.AlertRepository
import alerte.pollen.domain.interactor.alerts.ScheduleNextAlertInteractor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import io.reactivex.schedulers.Schedulers

import java.util.Calendar

import timber.log.Timber

/**
 * Rings for the alert in EXTRA_ALERT_ID: posts its notification when the city's forecast reaches
 * the alert's threshold, then schedules the next alarm.
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Gives -1 when the extra is missing, and that id is passed to notify unchanged.
        val alertId = intent.getIntExtra(EXTRA_ALERT_ID, -1)
        Timber.d("=====> AlarmReceiver alertId=$alertId")
        // Keeps the broadcast alive after onReceive returns. The finish call in doFinally ends it
        // on success and on error alike.
        val pendingResult = goAsync()
        // A failed notify is logged and turned into false, so the next alert is still scheduled.
        NotificationManager(context).notify(alertId)
            .onErrorReturn { Timber.e(it); false }
            .flatMap {
                // The result of notify is ignored. Scheduling depends only on the stored alerts
                // and the current time.
                ScheduleNextAlertInteractor(AlertRepository, MyAlarmManager(context), Calendar.getInstance()).buildUseCase()
            }
            .subscribeOn(Schedulers.io())
            .doFinally { pendingResult.finish() }
            .subscribe({ Timber.d("=====> next alert ${it.data?.id}") }, { Timber.e(it) })
    }
}
