/*
 * Wraps the alert interactors backed by AlertRepository. Each method subscribes to an RxJava
 * Single and returns a new LiveData that receives an OperationResult once the Single succeeds or
 * fails. Saves and deletions are chained with ScheduleNextAlertInteractor, so the next alarm is
 * rescheduled through MyAlarmManager after each change. userCities caches the user's cities from
 * UserManager between calls and is emptied in onCleared.
 */
package alerte.pollen.alerts

import alerte.pollen.MyAlarmManager
import alerte.pollen.UserManager
import alerte.pollen.data.repository.AlertRepository
import alerte.pollen.domain.entities.Alert
import alerte.pollen.domain.entities.City
import alerte.pollen.domain.entities.User
import alerte.pollen.domain.interactor.OperationResult
import alerte.pollen.domain.interactor.alerts.AddOrUpdateAlertInteractor
import alerte.pollen.domain.interactor.alerts.DeleteAlertInteractor
import alerte.pollen.domain.interactor.alerts.FindAlertInteractor
import alerte.pollen.domain.interactor.alerts.FindAllAlertsInteractor
import alerte.pollen.domain.interactor.alerts.ScheduleNextAlertInteractor

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import io.reactivex.Single

import java.util.Calendar

import timber.log.Timber

class AlertViewModel : ViewModel() {

    /**
     * Cache filled by getUserCities. While it is empty, every call fetches the user again.
     */
    val userCities = mutableListOf<City>()
    /**
     * Set to IDLE in init.
     */
    val viewStateLiveData = MutableLiveData<AlertViewState>()

    init {
        viewStateLiveData.value = AlertViewState.IDLE
    }

    override fun onCleared() {
        Timber.d("====> onCleared")
        userCities.clear()
        super.onCleared()
    }

    fun findAllAlerts(): MutableLiveData<OperationResult<List<Alert>>> {
        Timber.d("====> findAllAlerts")
        val response = MutableLiveData<OperationResult<List<Alert>>>()
        // A loading result is published first so the observer can show the loader. LiveData keeps
        // only the latest value, so if the Single completes during subscribe, the observer sees
        // only the final result.
        response.value = OperationResult<List<Alert>>(true).apply { this.isLoading = true }
        FindAllAlertsInteractor(AlertRepository)
            .toSingleReuseSameThread()
            .subscribe({
                response.value = it
            }, {
                // isLoading is false so the activity leaves the loading view and treats this as a
                // failure.
                response.value = OperationResult<List<Alert>>(false).apply { this.isLoading = false }
                it.printStackTrace()
            })
        return response
    }

    fun addOrUpdateAlert(context: Context, alert: Alert): LiveData<OperationResult<Alert>> {
        val response = MutableLiveData<OperationResult<Alert>>()
        Timber.d("=====> addOrUpdateAlert alert=${alert.toDebugString()}")
        val addOperation = AddOrUpdateAlertInteractor(AlertRepository)
            .setAlert(alert)
            .toSingleReuseSameThread()
        // when alert has been added, schedule the next notification to send it
        addOperation.flatMap { op ->
            val scheduleAlarm = ScheduleNextAlertInteractor(
                AlertRepository,
                MyAlarmManager(context),
                Calendar.getInstance()
            ).buildUseCase()
            // Scheduling starts only after the save emits. Its own value is dropped and the save's
            // result is passed on.
            scheduleAlarm.flatMap { Single.just(op) }
        }.subscribe({ op ->
            response.value = op
        },{
            // Any error, from saving or scheduling, becomes a failed result.
            it.printStackTrace()
            response.value = OperationResult<Alert>(false)
        })
        return response
    }

    /**
     * No loading value is published, so observers receive only the final result.
     */
    fun findAlert(id: Int): LiveData<OperationResult<Alert>> {
        Timber.d("=====> findAlert id=${id}")
        val response = MutableLiveData<OperationResult<Alert>>()
        FindAlertInteractor(AlertRepository)
            .setAlertId(id)
            .toSingleReuseSameThread()
            .subscribe({
                Timber.d("=====> FindAlertInteractor subscribe result")
                response.value = it
            }, {
                Timber.d("=====> FindAlertInteractor error")
                it.printStackTrace()
                response.value = OperationResult<Alert>(false)
            })
        return response
    }

    fun deleteAlert(context: Context, id: Int): LiveData<OperationResult<Int>> {
        Timber.d("=====> deleteAlert id=${id}")
        val response = MutableLiveData<OperationResult<Int>>()
        DeleteAlertInteractor(AlertRepository)
            .setAlertId(id)
            .toSingleReuseSameThread()
            // the alarm of a deleted alert is replaced by the next one
            .flatMap { op ->
                ScheduleNextAlertInteractor(AlertRepository, MyAlarmManager(context), Calendar.getInstance())
                    .buildUseCase().map { op }
            }
            .subscribe({
                response.value = it
            },{
                // An error becomes a failed result.
                it.printStackTrace()
                response.value = OperationResult<Int>(false)
            })
        return response
    }

    fun getUserCities(): LiveData<List<City>> {
        Timber.d("=====> getUserCities")
        val response = MutableLiveData<List<City>>()
        // Returns the cached list itself, not a copy, when it already holds cities.
        if (userCities.isNotEmpty()) {
            response.value = userCities
        } else {
            UserManager.getUser()
                .subscribe({ user ->
                    userCities.clear()
                    userCities.addAll(user.cities)
                    response.value = userCities
                }, {
                    it.printStackTrace()
                    // On failure the cache stays empty, so the next call tries again.
                    response.value = ArrayList<City>()
                })
        }
        return response
    }

    fun getUser(): User {
        // blockingGet blocks the calling thread until UserManager's Single emits, and rethrows its
        // error if it fails.
        return UserManager.getUser().blockingGet()
    }
}
