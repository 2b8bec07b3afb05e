/*
 * Loads every row of the Cities table through the shared AppDatabaseHelper and emits it as a
 * successful Outcome, or emits the caught exception as a failed Outcome. The query runs on the IO
 * dispatcher. Each run that finishes reading also stores the list in the companion's cities,
 * shared by all instances.
 */
package app.alerts

import android.database.Cursor
import app.db.AppDatabaseHelper
import app.logging.Logger
import app.outcome.Outcome
import app.pollen.City
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class CityRepository {



    companion object {

        /**
         * Replaced on each fetchCities run that finishes its cursor loop; stays empty until then.
         */
        var cities: List<City> = emptyList()

    }

    /**
     * A null text column makes !! throw, which fetchCities turns into a failed Outcome.
     */
    private fun readCity(cursor: Cursor): City {
        return City(
            id = cursor.getString(cursor.getColumnIndex("id"))!!,
            name = cursor.getString(cursor.getColumnIndex("name"))!!,
            cityArea = cursor.getString(cursor.getColumnIndex("cityArea"))!!,
            latitude = cursor.getDouble(cursor.getColumnIndex("latitude")),
            longitude = cursor.getDouble(cursor.getColumnIndex("longitude")),
            country = cursor.getString(cursor.getColumnIndex("country"))!!

        )
    }

    fun fetchCities(): Flow<Outcome> =
        flow {
            try {
                val list = ArrayList<City>()
                // With no helper instance the cursor is null, so an empty list is cached and
                // emitted as success.
                val cursor: Cursor? = AppDatabaseHelper.instance?.rawQuery(
                    query = "SELECT * FROM Cities",
                    params = null
                )

                cursor?.use {
                    while (cursor.moveToNext()) {
                        val city: City = readCity(cursor)
                        list.add(city)
                    }
                }
                cities = list

                emit(Outcome(list.toList()))

            } catch (ex: Exception) {
                Logger.logError(ex)
                ex.printStackTrace()
                Logger.log("=====> fetchCities error ${ex.message}")
                emit(Outcome(reason = ex))

            }
        }.flowOn(Dispatchers.IO)
}
