/*
 * Sends one alert to the repository for adding or updating and delivers the repository's
 * OperationResult; setAlert must run before toSingle or execute, because buildUseCase reads the
 * lateinit property and would otherwise throw.
 */
package alerte.pollen.domain.interactor.alerts

import alerte.pollen.domain.entities.Alert
import alerte.pollen.domain.interactor.OperationResult
import alerte.pollen.domain.interactor.usecase.SingleUseCase
import alerte.pollen.domain.repository.AlertRepositoryContract
import io.reactivex.Single

class AddOrUpdateAlertInteractor(
    val repository: AlertRepositoryContract
) : SingleUseCase<OperationResult<Alert>>() {

    lateinit var alert: Alert

    /**
     * Returns this so the call chains straight into execute or toSingle.
     */
    fun setAlert(alert: Alert): AddOrUpdateAlertInteractor {
        this.alert = alert
        return this
    }

    override fun buildUseCase(): Single<OperationResult<Alert>> {
        return repository.addOrUpdateAlert(alert)
    }
}
