/*
 * Stores, reads and deletes Alert objects in Realm and wraps each result in an OperationResult.
 * The public operations run inside Single.create, so their work happens on the subscribing thread.
 * Each one opens that thread's DbConnector, does its work and closes it in finally. Most failures
 * are reported through isSuccess rather than as errors, and read results are copied out of Realm
 * so they stay usable after the close.
 */
package alerte.pollen.data.repository

import alerte.pollen.data.datasource.DbConnector
import alerte.pollen.domain.entities.Alert
import alerte.pollen.domain.interactor.OperationResult
import alerte.pollen.domain.repository.AlertRepositoryContract

import io.reactivex.Single

import timber.log.Timber

object AlertRepository : AlertRepositoryContract {

    /**
     * One per thread, shared by all methods on that thread. Each operation opens it and closes it
     * in finally around its own work.
     */
    val db: DbConnector get() = dbPerThread.get()!!
    /**
     * ThreadLocal gives each thread its own DbConnector, created on first use there.
     */
    private val dbPerThread = object : ThreadLocal<DbConnector>() {
        override fun initialValue() = DbConnector()
    }

    /**
     * Get next alert id for primary key
     */
    fun findNextAlertId(): Int {
        var alertId: Number = 0
        try {
            db.open()
            alertId = db.get().where(Alert::class.java).max("id") ?: 0
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db.close()
        }
        return alertId.toInt() + 1
    }

    /**
     * Returns 0 when the count fails.
     */
    fun countAllAlerts(): Long {
        var nb = 0L
        try {
            db.open()
            nb = db.get().where(Alert::class.java).count()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db.close()
        }
        return nb
    }

    override fun addOrUpdateAlert(alert: Alert): Single<OperationResult<Alert>> {
        return Single.create {
            Timber.d("=====> addOrUpdateAlert alert id = ${alert.id} / current thread name = ${Thread.currentThread().name}")
            val operationResult = OperationResult<Alert>(true)

            // An id of -1 marks a new alert; with stored ids 1, 4 and 7 it becomes 8.
            if (alert.id == -1) {
                alert.id = findNextAlertId()
                Timber.d("======> alert.id == -1 // alertId = ${alert.id}")
            }

            Timber.d("======> updateOrCreate alert in realm = ${alert.toDebugString()}")
            try {
                db.open()
                db.get().beginTransaction()
                // Rows with the same primary key id are overwritten, and others are inserted.
                db.get().copyToRealmOrUpdate(alert)
                db.get().commitTransaction()
                operationResult.data = alert
            } catch (e: Exception) {
                // On failure, data stays null and the result is still emitted through onSuccess.
                operationResult.isSuccess = false
                e.printStackTrace()
            } finally {
                db.close()
            }
            it.onSuccess(operationResult)
        }
    }

    override fun findAllAlerts(): Single<OperationResult<List<Alert>>> {
        return Single.create {
            Timber.d("=====> findAllAlerts / current thread name = ${Thread.currentThread().name}")
            // Starts as a failure with an empty list, which stays in place if no results come
            // back.
            val operationResult = OperationResult<List<Alert>>(false)
            operationResult.data = emptyList()

            // There is no catch here, so an exception thrown inside create reaches the subscriber
            // through onError instead of an OperationResult.
            try {
                db.open()
                val results = db.get().where(Alert::class.java).findAll()
                if (results != null) {
                    // copyFromRealm detaches the objects so the list stays readable after the
                    // Realm is closed below; the copies are then ordered by ascending id.
                    val list = db.get().copyFromRealm(results)
                    operationResult.data = list.sortedBy { item -> item.id }
                    operationResult.isSuccess = true
                }
            } finally {
                db.close()
            }

            it.onSuccess(operationResult)
        }
    }

    override fun findAlert(id: Int): Single<OperationResult<Alert>> {
        return Single.create {
            Timber.d("=====> findAlert alert id = $id / current thread name = ${Thread.currentThread().name}")
            val operationResult = OperationResult<Alert>(false)

            try {
                db.open()
                val item = db.get().where(Alert::class.java).equalTo("id", id).findFirst()
                // When no alert has this id, isSuccess stays false and data stays null.
                if (item != null) {
                    operationResult.data = db.get().copyFromRealm(item)
                    operationResult.isSuccess = true
                }
            } finally {
                db.close()
            }

            Timber.d("=====> it.onSuccess operationResult.isSuccess=${operationResult.isSuccess}")
            it.onSuccess(operationResult)
        }
    }

    override fun deleteAlert(id: Int): Single<OperationResult<Int>> {
        return Single.create {
            Timber.d("=====> deleteAlert alert id = $id / current thread name = ${Thread.currentThread().name}")
            // The result starts as a success and always carries the requested id; it turns false
            // when the alert is missing or the delete transaction fails.
            val operationResult = OperationResult<Int>(true)
            operationResult.data = id

            try {
                db.open()
                val item = db.get().where(Alert::class.java).equalTo("id", id).findFirst()
                if (item != null) {
                    try {
                        db.get().executeTransaction {
                            item.deleteFromRealm()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        operationResult.isSuccess = false
                    }
                } else {
                    operationResult.isSuccess = false
                }
            } finally {
                db.close()
            }

            it.onSuccess(operationResult)
        }
    }

    override fun deleteAllAlertsForCity(cityId: String): Single<OperationResult<Int>> {
        return Single.create {
            Timber.d("=====> deleteAllAlertsForCity cityId = $cityId / current thread name = ${Thread.currentThread().name}")
            val operationResult = OperationResult<Int>(true)
            operationResult.data = 0

            try {
                db.open()
                // Matches through the linked City's id field, so alerts without a city are never
                // removed here.
                val items = db.get().where(Alert::class.java).equalTo("_city.id", cityId).findAll()
                // With no matching alerts the result is a failure with data 0; deleting three
                // alerts gives a success with data 3.
                if (items != null && items.size > 0) {
                    try {
                        // The results are live and empty after the delete, so they are counted before.
                        val count = items.size
                        db.get().executeTransaction {
                            items.deleteAllFromRealm()
                        }
                        operationResult.data = count
                    } catch (e: Exception) {
                        e.printStackTrace()
                        operationResult.isSuccess = false
                    }
                } else {
                    operationResult.isSuccess = false
                }
            } finally {
                db.close()
            }

            it.onSuccess(operationResult)
        }
    }

}
