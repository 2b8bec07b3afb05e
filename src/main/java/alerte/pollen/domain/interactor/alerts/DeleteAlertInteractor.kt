/*
 * Deletes one alert by id through the repository; the id is read when buildUseCase runs, and it
 * stays -1 if setAlertId was never called.
 */
package alerte.pollen.domain.interactor.alerts

import alerte.pollen.domain.interactor.OperationResult
import alerte.pollen.domain.interactor.usecase.SingleUseCase
import alerte.pollen.domain.repository.AlertRepositoryContract
import io.reactivex.Single

class DeleteAlertInteractor(
    val repository: AlertRepositoryContract
) : SingleUseCase<OperationResult<Int>>() {

    var alertId : Int = -1

    /**
     * Returns this so the call chains into execute.
     */
    fun setAlertId(id: Int) : DeleteAlertInteractor {
        alertId = id
        return this
    }


    override fun buildUseCase(): Single<OperationResult<Int>> {
        return repository.deleteAlert(alertId)
    }
}
