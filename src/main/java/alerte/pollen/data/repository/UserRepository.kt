/*
 * Stores the app's user and its ordered list of cities, and hands back detached copies wrapped in
 * RxJava Singles. Each public method opens the connector for the current thread, reads the first
 * stored User, changes it inside a transaction when needed, and closes the connector before
 * returning. The open call has to come before any db.get() use. getUser, addCity and
 * choosePrimaryCity create a user when none is stored, while removeCity requires one to exist.
 */
package alerte.pollen.data.repository

import alerte.pollen.data.datasource.DbConnector
import alerte.pollen.domain.entities.City
import alerte.pollen.domain.entities.User
import alerte.pollen.domain.repository.UserRepositoryContract
import io.reactivex.Single

/**
 * One DbConnector per thread serves every call on it; each method opens it and closes it again
 * before handing back its result.
 */
object UserRepository : UserRepositoryContract {

    /**
     * The getter runs on every access, so each thread reaches its own connector; the ThreadLocal
     * supplies one on first use, so the result is not null.
     */
    val db: DbConnector get() = dbPerThread.get()!!
    private val dbPerThread = object : ThreadLocal<DbConnector>() {
        override fun initialValue() = DbConnector()
    }

    override fun getUser(): Single<User> {
        db.open()
        // Only the first User is read, and the whole repository treats it as the single user.
        val user = db.get().where(User::class.java).findFirst()
        // The copy is taken while the connector is still open, because the trailing also closes
        // it. When there is no user, createNewUser opens and closes the connector itself before
        // that close runs.
        return Single.just(
            user?.let { db.get().copyFromRealm(it) } ?: createNewUser()
        ).also { db.close() }
    }

    /**
     * Returns the plain User object it built, not the managed copy that copyToRealmOrUpdate
     * produced.
     */
    private fun createNewUser(): User {
        db.open()
        db.get().beginTransaction()
        val user = User()
        db.get().copyToRealmOrUpdate(user)
        db.get().commitTransaction()
        db.close()
        return user
    }

    override fun addCity(city: City): Single<User> {
        db.open()
        db.get().beginTransaction()
        val newUser = db.get().where(User::class.java).findFirst()?.let { existingUser ->
            if (existingUser.cities.filter { it.name == city.name && it.id == city.id }.isNotEmpty()) {
                // A city already in the list with the same name and the same id leaves storage
                // unchanged: the transaction is rolled back and the current user is returned.
                db.get().cancelTransaction()
                return Single.just(db.get().copyFromRealm(existingUser)).also {
                    db.close()
                }
            }
            existingUser.cities.add(city)
            // The user is written back and then detached, so the caller gets a copy that can be
            // used after close.
            return@let db.get().copyFromRealm(db.get().copyToRealmOrUpdate(existingUser))
        } ?: User().apply {
            // When no user is stored, a new one holding only this city is inserted. newUser is
            // then that plain object.
            this.cities.add(city)
            db.get().insertOrUpdate(this)
        }
        db.get().commitTransaction()
        db.close()
        return Single.just(newUser)
    }

    override fun choosePrimaryCity(city: City): Single<User> {
        db.open()
        db.get().beginTransaction()
        // When no user is stored, an empty managed one is created so that the list below can be
        // edited.
        val newUser = (db.get().where(User::class.java).findFirst()
            ?: db.get().copyToRealmOrUpdate(User()))
            .apply {
                // The match is by id only, unlike addCity. With cities [A,B,C], choosing C gives
                // index 2 and the list becomes [C,A,B]; choosing D gives [D,A,B,C]; with an empty
                // list the result is [D].
                val cityIndex = this.cities.indexOfFirst { it.id == city.id }
                if (cities.isNotEmpty()) {
                    if (cityIndex >= 0) {
                        cities.move(cityIndex, 0)
                    } else {
                        cities.add(0, city)
                    }
                } else {
                    cities.add(city)
                }
            }
        db.get().commitTransaction()
        return Single.just(db.get().copyFromRealm(newUser)).also { db.close() }
    }

    override fun removeCity(city: City): Single<User> {
        db.open()
        db.get().beginTransaction()
        // A stored user is required; with none stored, the !! throws a NullPointerException.
        val newUser = db.get().where(User::class.java).findFirst()!!
            .apply {
                val index = this.cities.indexOfFirst { it.id == city.id }
                // A city that is not in the list rolls back the transaction and returns the user
                // unchanged.
                if (index < 0) {
                    db.get().cancelTransaction()
                    return Single.just(db.get().copyFromRealm(this)).also { db.close() }
                }
                // Only the first entry whose id matches is removed.
                this.cities.removeAt(index)
            }
        db.get().commitTransaction()
        return Single.just(db.get().copyFromRealm(newUser)).also { db.close() }
    }

    override fun updateUser(user: User): Single<User> {
        db.open()
        db.get().beginTransaction()
        // The caller's object is written as given, and the same instance is returned rather than a
        // copy read back.
        db.get().copyToRealmOrUpdate(user)
        db.get().commitTransaction()
        return Single.just(user).also { db.close() }
    }
}
