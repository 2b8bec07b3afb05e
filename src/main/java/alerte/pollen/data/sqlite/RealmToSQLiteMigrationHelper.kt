/*
 * Copies every City, Alert and User record from the default Realm into the matching SQLite tables,
 * after emptying those tables. List fields are stored as JSON text built with Gson. For users,
 * cities are reduced to a list of ids. executeMigration runs the copy on the IO dispatcher and
 * clears the migration pref afterwards, so the pref is removed only if migrateRealmToSQLite
 * returns without throwing.
 */
package alerte.pollen.data.sqlite

import alerte.pollen.PREF_IS_SQLITE_MIGRATION_NEEDED
import alerte.pollen.domain.entities.Alert
import alerte.pollen.domain.entities.City
import alerte.pollen.domain.entities.User
import alerte.pollen.utils.removePref
import android.content.ContentValues
import android.content.Context
import com.google.gson.Gson
import io.realm.Realm
import io.realm.RealmList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

object RealmToSQLiteMigrationHelper {

    /**
     * Returns at once; the copy runs in a GlobalScope coroutine that is not tied to any caller's
     * lifecycle.
     */
    fun executeMigration(context: Context) {
        GlobalScope.launch(Dispatchers.IO) {
            val sqliteDatabaseHelper = SqliteDatabaseHelper(context)
            migrateRealmToSQLite(sqliteDatabaseHelper)
            context.removePref(PREF_IS_SQLITE_MIGRATION_NEEDED)
        }
    }

    fun migrateRealmToSQLite(dbHelper: SqliteDatabaseHelper) {
        // Getting the writable database also runs the helper's onCreate when the file does not
        // exist yet, so the tables exist before the deletes.
        val db = dbHelper.db

        // Open Realm
        val realm = Realm.getDefaultInstance()

        // Delete all previous records in SQLite tables
        db.delete("Cities", null, null)
        // Emptying the tables first lets the migration run again without earlier rows clashing on
        // the primary keys.
        db.delete("Alerts", null, null)
        db.delete("Users", null, null)

        // Migrate City data
        val realmCities = realm.where(City::class.java).findAll()
        realmCities.forEach { city ->
            val values = ContentValues().apply {
                put("id", city.id)
                put("name", city.name)
                put("cityArea", city.cityArea)
                put("latitude", city.latitude)
                put("longitude", city.longitude)
                put("country", city.country)
            }
            db.insert("Cities", null, values)
        }

        // The logged count is the number of Realm records read, not the number of successful
        // inserts.
        Timber.d("====> Migrated ${realmCities.size} cities")

        // Migrate Alert data
        val realmAlerts = realm.where(Alert::class.java).findAll()
        realmAlerts.forEach { alert ->
            val values = ContentValues().apply {
                put("id", alert.id)
                put("thresold", alert.thresold)
                // The alert is linked to its city only through the city id, which matches the TEXT
                // id in Cities.
                put("city_id", alert.city.id)
                // Lists go into TEXT columns as JSON arrays, for example a list holding 1 and 3
                // becomes [1,3].
                put("pollens", convertListToJson(alert.pollens))
                put("days", convertListToJson(alert.days))
                put("hour", alert.hour)
                put("minutes", alert.minutes)
                put("isActive", alert.isActive)
            }
            db.insert("Alerts", null, values)
        }

        Timber.d("====> Migrated ${realmAlerts.size} alerts")

        // Migrate User data
        val realmUsers = realm.where(User::class.java).findAll()
        realmUsers.forEach { user ->
            val values = ContentValues().apply {
                put("id", user.id)
                put("nbAlertUpdate", user.nbAlertUpdate)
                // City order is kept, so a user whose cities have ids x then y stores ["x","y"].
                put("cities", convertListToJson(user.cities.map { it.id }))
                // Every migrated user gets the flag set to true, whatever its Realm data holds.
                put("isOldAndroidUser", true)
            }
            db.insert("Users", null, values)
        }

        Timber.d("====> Migrated ${realmUsers.size} users")

        // Close Realm
        realm.close()
    }

    /**
     * Builds a new Gson instance on each call.
     */
    private fun <T> convertListToJson(list: List<T>): String {
        val gson = Gson()
        return gson.toJson(list)
    }

    /**
     * Serialises a RealmList with Gson in the same way.
     */
    private fun <T> convertRealmListToJson(list: RealmList<T>): String {
        val gson = Gson()
        return gson.toJson(list)
    }
}
