/*
 * Declares user operations as RxJava Singles, where every update or city change emits a User.
 */
package alerte.pollen.domain.repository

import alerte.pollen.domain.entities.City
import alerte.pollen.domain.entities.User
import io.reactivex.Single

interface UserRepositoryContract {
    fun getUser(): Single<User>
    fun updateUser(user: User): Single<User>
    fun addCity(city: City): Single<User>
    fun removeCity(city: City): Single<User>
    fun choosePrimaryCity(city: City): Single<User>
}
