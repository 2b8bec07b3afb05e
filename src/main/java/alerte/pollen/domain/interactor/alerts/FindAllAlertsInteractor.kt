/*
 * Loads every stored alert from the repository as one OperationResult holding a list, with no
 * input to set before running.
 */
package alerte.pollen.domain.interactor.alerts

import alerte.pollen.domain.entities.Alert
import alerte.pollen.domain.interactor.OperationResult
import alerte.pollen.domain.interactor.usecase.SingleUseCase
import alerte.pollen.domain.repository.AlertRepositoryContract
import io.reactivex.Single

class FindAllAlertsInteractor(
    val repository: AlertRepositoryContract
) : SingleUseCase<OperationResult<List<Alert>>>() {


    /**
     * Delegates unchanged; threading comes from SingleUseCase.
     */
    override fun buildUseCase(): Single<OperationResult<List<Alert>>> {
        return repository.findAllAlerts()
    }
}
