/*
 * Use case that saves the User given at construction through the user repository and emits the
 * User that comes back.
 */
package alerte.pollen.domain.interactor

import alerte.pollen.domain.entities.User
import alerte.pollen.domain.interactor.usecase.SingleUseCase
import alerte.pollen.domain.repository.UserRepositoryContract

import io.reactivex.Single

class UpdateUserInteractor(val userRepository: UserRepositoryContract, val user: User) : SingleUseCase<User>() {
    override fun buildUseCase(): Single<User> {
        return userRepository.updateUser(user)
    }
}
