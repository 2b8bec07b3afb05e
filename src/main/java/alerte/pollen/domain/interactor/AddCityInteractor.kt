/*
 * Use case that adds the chosen city through the user repository and emits the updated User.
 */
package alerte.pollen.domain.interactor

import alerte.pollen.domain.entities.City
import alerte.pollen.domain.entities.User
import alerte.pollen.domain.interactor.usecase.SingleUseCase
import alerte.pollen.domain.repository.UserRepositoryContract

import io.reactivex.Single

class AddCityInteractor(val userRepository: UserRepositoryContract) : SingleUseCase<User>() {

    private var city: City? = null

    override fun buildUseCase(): Single<User> {
        // setCity must be called first; otherwise city!! throws NullPointerException when the use
        // case is built.
        return userRepository.addCity(city!!)
    }

    fun setCity(city: City): AddCityInteractor {
        this.city = city
        return this
    }
}
