/*
 * Looks up one alert by id in the repository and emits its OperationResult; the id is captured
 * when buildUseCase runs, so set it before building.
 */
package alerte.pollen.domain.interactor.alerts

import alerte.pollen.domain.entities.Alert
import alerte.pollen.domain.interactor.OperationResult
import alerte.pollen.domain.interactor.usecase.SingleUseCase
import alerte.pollen.domain.repository.AlertRepositoryContract
import io.reactivex.Single

class FindAlertInteractor(
    val repository: AlertRepositoryContract
) : SingleUseCase<OperationResult<Alert>>() {

    /**
     * Passed to the repository as it stands when setAlertId was never called.
     */
    var alertId: Int = -1

    fun setAlertId(id: Int): FindAlertInteractor {
        alertId = id
        return this
    }


    override fun buildUseCase(): Single<OperationResult<Alert>> {
        return repository.findAlert(alertId)
    }
}
