/*
 * Reads the first row of the Users table on the IO dispatcher and emits it as a User, or emits
 * null for an empty table or a read failure. readUser turns the row into a User, splitting the
 * comma-separated group and pollen columns into lists.
 */
package app.alerts

import android.database.Cursor
import app.db.AppDatabaseHelper
import app.logging.Logger
import app.pollen.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class UserRepository {

    /**
     * An id column of 1 gives isOldAndroidUser true, and any other value gives false.
     * primaryCityId may be null because it has no !!. "a,b" splits to ["a","b"], and an empty
     * string gives [""]. A null groups or sensitivesPollen makes !! throw, and fetchUser catches
     * that.
     */
    private fun readUser(cursor: Cursor): User {
        val userId = cursor.getInt(cursor.getColumnIndex("id"))
        val nbAlertUpdate = cursor.getInt(cursor.getColumnIndex("nbAlertUpdate"))
        val primaryCityId = cursor.getString(cursor.getColumnIndex("primaryCityId"))
        val isOldAndroidUser = cursor.getInt(cursor.getColumnIndex("isOldAndroidUser")) == 1
        val resultGroups = cursor.getString(cursor.getColumnIndex("groups"))
        Logger.log("=====> convertRowToUser groups=$resultGroups")
        val resultSensitivesPollen = cursor.getString(cursor.getColumnIndex("sensitivesPollen"))
        Logger.log("=====> convertRowToUser sensitivesPollen=$resultSensitivesPollen")

        val groups = resultGroups!!.split(",")
        val sensitivesPollen = resultSensitivesPollen!!.split(",")

        return User(
            userId = userId,
            sensitivesPollen = sensitivesPollen,
            groups = groups,
            primaryCityId = primaryCityId,
            nbAlertUpdate = nbAlertUpdate,
            isOldAndroidUser = isOldAndroidUser
        )
    }

    fun fetchUser(): Flow<User?> =
        flow {
            try {
                // If the helper has no instance, the cursor is null and the flow completes without
                // emitting anything, not even null.
                val cursor: Cursor? = AppDatabaseHelper.instance?.rawQuery(
                    query = "SELECT * FROM Users LIMIT 1",
                    params = null
                )
                cursor?.use {
                    // Only the first row is read; LIMIT 1 caps the result at one row anyway.
                    if (cursor.moveToNext()) {
                        emit(readUser(cursor))
                    } else {
                        emit(null)
                    }
                }
                cursor?.close()
            } catch (ex: Exception) {
                Logger.logError(ex)
                Logger.log("=====> fetchUser error ${ex.message}")
                // A parse or query failure looks the same to collectors as an empty table.
                emit(null)
            }
        }.flowOn(Dispatchers.IO)


}
