/*
 * Declares storage operations for alerts: lookup by id, listing, add-or-update, and deletion by id
 * or by city id, each returned as an RxJava Single wrapping an OperationResult.
 */
package alerte.pollen.domain.repository

import alerte.pollen.domain.entities.Alert
import alerte.pollen.domain.interactor.OperationResult
import io.reactivex.Single

interface AlertRepositoryContract {
    fun findAlert(id: Int): Single<OperationResult<Alert>>
    fun findAllAlerts(): Single<OperationResult<List<Alert>>>
    fun addOrUpdateAlert(alert: Alert): Single<OperationResult<Alert>>
    fun deleteAlert(id: Int): Single<OperationResult<Int>>
    fun deleteAllAlertsForCity(cityId: String): Single<OperationResult<Int>>
}
