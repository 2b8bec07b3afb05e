/*
 * Use case that asks the alert repository to delete all alerts for a city's id, then removes the
 * city through the user repository and emits the updated User.
 */
package alerte.pollen.domain.interactor

import alerte.pollen.domain.entities.City
import alerte.pollen.domain.entities.User
import alerte.pollen.domain.interactor.usecase.SingleUseCase
import alerte.pollen.domain.repository.AlertRepositoryContract
import alerte.pollen.domain.repository.UserRepositoryContract

import io.reactivex.Single

class RemoveCityInteractor(
    val userRepository: UserRepositoryContract,
    val alertRepository: AlertRepositoryContract
) : SingleUseCase<User>() {

    /**
     * lateinit: building before setCity throws UninitializedPropertyAccessException.
     */
    private lateinit var city: City

    override fun buildUseCase(): Single<User> {
        return alertRepository.deleteAllAlertsForCity(
            city.id
        ).doOnError {
            it.printStackTrace()
        }.onErrorReturn {
            // continue with deleting the city irrespective of errors with alert deletion
            OperationResult<Int>(false).apply {
                // This is a failed result with a count of 0, and the flatMap below ignores it.
                // Errors from removeCity itself still reach the subscriber.
                data = 0
            }
        }.flatMap { countOfAlerts ->
            userRepository.removeCity(
                city
            )
        }
    }

    fun setCity(city: City): RemoveCityInteractor {
        this.city = city
        return this
    }
}
