/*
 * Keeps one app-wide in-memory copy of the user and refreshes it from each repository interactor's
 * result. getUser serves the cached user or loads it and caches it. The city operations also push
 * the new user to whoever subscribed to updatedUser last.
 */
package alerte.pollen

import alerte.pollen.data.repository.AlertRepository
import alerte.pollen.data.repository.UserRepository
import alerte.pollen.domain.entities.City
import alerte.pollen.domain.entities.User
import alerte.pollen.domain.interactor.AddCityInteractor
import alerte.pollen.domain.interactor.ChoosePrimaryCityInteractor
import alerte.pollen.domain.interactor.GetUserInteractor
import alerte.pollen.domain.interactor.RemoveCityInteractor
import alerte.pollen.domain.interactor.UpdateUserInteractor
import alerte.pollen.utils.setPref

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single

import timber.log.Timber

object UserManager {
    var user: User? = null
    var updatedUserEmitter: ObservableEmitter<User>? = null

    /**
     * Observable.create runs this block on each subscription, so each subscriber replaces the
     * stored emitter; only the most recent one receives updates, and nothing is emitted before the
     * first subscription.
     */
    val updatedUser: Observable<User> get() {
        return Observable.create {
            updatedUserEmitter = it
        }
    }

    fun getUser(): Single<User> {
        val user = this.user
        if (user != null) {
            return Single.just(user)
        }

        // Concurrent calls made before the cache fills each run the interactor, and the last
        // result to arrive is kept.
        return GetUserInteractor(UserRepository).toSingleReuseSameThread()
                .flatMap {
                    this.user = it
                    Single.just(it)
                }
    }

    fun updateUser(user: User): Single<User> {

        return UpdateUserInteractor(UserRepository, user).toSingleReuseSameThread()
                .flatMap {
                    this.user = it
                    Timber.d("====>  updated user = $user")
                    // Besides caching, a successful update sets PREF_IS_SQLITE_MIGRATION_NEEDED;
                    // unlike the city methods, it does not emit on updatedUser.
                    App.instance?.let { app ->
                        app.setPref { e -> e.putBoolean(PREF_IS_SQLITE_MIGRATION_NEEDED, true) }
                    }

                    Single.just(it)
                }
    }

    fun addCity(city: City) : Single<User> {
        return AddCityInteractor(UserRepository).setCity(city)
                .toSingleReuseSameThread()
                .doOnSuccess {
                    this.user = it
                    updatedUserEmitter?.onNext(it)
                }
    }

    fun choosePrimaryCity(city: City) : Single<User> {
        return ChoosePrimaryCityInteractor(UserRepository).setCity(city)
                .toSingleReuseSameThread()
                .doOnSuccess {
                    this.user = it
                    updatedUserEmitter?.onNext(it)
                }
    }

    fun removeCity(city: City) : Single<User> {
        return RemoveCityInteractor(UserRepository, AlertRepository).setCity(city)
                .toSingleReuseSameThread()
                .doOnSuccess {
                    this.user = it
                    updatedUserEmitter?.onNext(it)
                }
    }
}
