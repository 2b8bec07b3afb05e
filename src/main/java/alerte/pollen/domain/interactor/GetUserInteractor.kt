package alerte.pollen.domain.interactor

import alerte.pollen.domain.entities.User
import alerte.pollen.domain.interactor.usecase.SingleUseCase
import alerte.pollen.domain.repository.UserRepositoryContract

import io.reactivex.Single

class GetUserInteractor(val userRepository: UserRepositoryContract) : SingleUseCase<User>() {
    /**
     * Asks the repository for the user every time the use case is built.
     */
    override fun buildUseCase(): Single<User> {
        return userRepository.getUser()
    }
}
