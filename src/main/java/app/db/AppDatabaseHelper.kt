/*
 * Opens the app's SQLite database at schema version 4 and converts alert rows into Alert objects.
 * The helper keeps its most recent instance in a companion field. openDatabase wraps that helper's
 * writable database in a SafeDatabase, or returns null before any helper exists. onCreate and
 * onUpgrade are empty, so the helper itself creates and migrates no tables. toAlert reads one
 * cursor row by column name, logs each value, fills defaults for optional fields and returns null
 * when a required value is missing.
 */
package app.db

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import logging.Logger
import app.pollen.Alert
import pollen.PollenType
import java.util.TimeZone

class AppDatabaseHelper(
    context: Context
)
    : SQLiteOpenHelper(
        context,
        "ap_sqlite_database.db",
        null,
        4
     ) {

    init {
        // Every construction overwrites instance, so it always refers to the most recently built
        // helper.
        instance = this
    }

    override fun onCreate(db: SQLiteDatabase?) {}

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) { }

    companion object {
        var instance: AppDatabaseHelper? = null
            private set
        fun createHelper(context: Context): AppDatabaseHelper {
            // Each call builds a new helper and replaces the stored one; SafeDatabase calls this
            // to reopen after a "no such table" error.
            instance = AppDatabaseHelper(context)
            return instance!!
        }

        fun toAlert(cursor: Cursor): Alert? {
            // ID
            val idColumn = cursor.getColumnIndex("id")
            // The id, thresold, city_id, pollens and days columns are read without the -1 check
            // used from hour onward, so those columns are expected to be present in the cursor.
            val id = if (cursor.isNull(idColumn)) null else cursor.getInt(idColumn)

            Logger.log("====> id: $id")

            // Threshold
            val thresoldColumn = cursor.getColumnIndex("thresold")
            val thresold = if (cursor.isNull(thresoldColumn)) null else cursor.getInt(thresoldColumn)

            Logger.log("====> thresold: $thresold")

            // City Id
            val cityIdColumn = cursor.getColumnIndex("city_id")
            val cityId = if (cursor.isNull(cityIdColumn)) null else cursor.getString(cityIdColumn)

            Logger.log("====> cityId: $cityId")

            // Pollens ids
            val pollensColumn = cursor.getColumnIndex("pollens")
            // Pollens = ["...","..."]
            val pollens = if (cursor.isNull(pollensColumn)) null else cursor.getString(pollensColumn)
                .replace("[", "")
                .replace("]", "")
                .split(",")
                .also { Logger.log("====> pollens size: ${it.size}") }
                .filter { it.isNotBlank() }
                .map { it.trim().replace("\"", "") }
                .map { pollenId -> PollenType.values().find { pollenType -> pollenType.id == pollenId } }

            // The pollens text is parsed above: for example ["a","b"] loses its brackets, splits
            // into "a" and "b" with quotes, and is trimmed and unquoted to a and b. Each id is
            // matched against PollenType.id, and an id with no match becomes a null entry.
            Logger.log("====> pollens: $pollens")

            // Pollens list
            // If empty, then all pollens are selected
            val pollensList = pollens?.toList()
                .orEmpty()
                .ifEmpty { PollenType.values().toList() }

            // A null column or an empty list such as [] falls back to every PollenType. Unmatched
            // ids stay in the list as null.
            Logger.log("====> pollensList: $pollensList")

            // Days
            val daysColumn = cursor.getColumnIndex("days")
            // Days list = ["1","3","4",...]
            val days = if (cursor.isNull(daysColumn)) null else cursor.getString(daysColumn)
                .trim('[')
                .trim(']')
                .split(",")
                .mapNotNull { it.trim().replace("\"", "").toIntOrNull() }

            // For example ["1","3"] yields [1, 3]; entries that are not integers are dropped, so
            // [] gives an empty list rather than null.
            Logger.log("====> days: $days")

            // Hour
            val hourColumn = cursor.getColumnIndex("hour")
            val hour = if (hourColumn != -1 && !cursor.isNull(hourColumn)) cursor.getInt(hourColumn) else null

            Logger.log("====> hour: $hour")

            // Minutes
            val minutesColumn = cursor.getColumnIndex("minutes")
            val minutes = if (minutesColumn != -1 && !cursor.isNull(minutesColumn)) cursor.getInt(minutesColumn) else null

            Logger.log("====> minutes: $minutes")

            // Is active
            val isActiveColumn = cursor.getColumnIndex("isActive")
            // Only the stored integer 1 counts as active; any other non-null value gives false.
            val isActive = if (isActiveColumn != -1 && !cursor.isNull(isActiveColumn)) cursor.getInt(isActiveColumn) == 1 else null

            Logger.log("====> isActive: $isActive")

            val timezoneIdColumn = cursor.getColumnIndex("timezone_id")
            val timezoneId = if (timezoneIdColumn != -1 && !cursor.isNull(timezoneIdColumn)) cursor.getString(timezoneIdColumn) else null

            Logger.log("====> timezoneId: $timezoneId")

            val utcOffsetColumn = cursor.getColumnIndex("utc_offset_minutes")
            val utcOffsetMinutes = if (utcOffsetColumn != -1 && !cursor.isNull(utcOffsetColumn)) cursor.getInt(utcOffsetColumn) else null

            Logger.log("====> utcOffsetMinutes: $utcOffsetMinutes")

            // All seven of these values must be non-null; pollens, timezone and offset always have
            // a fallback.
            return if (id != null && thresold != null && cityId != null && days != null && hour != null && minutes != null && isActive != null) {
                val timezone = timezoneId ?: TimeZone.getDefault().id
                // getOffset returns milliseconds for the current instant, including daylight
                // saving, so for example 3600000 becomes 60 minutes.
                val offsetMinutes = utcOffsetMinutes ?: (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000)
                Alert(id, thresold, cityId, pollensList, days, hour, minutes, isActive, timezone, offsetMinutes)
            } else {
                Logger.log("====> Error converting row to Alert: missing values")
                null
            }
        }

        /**
         * Each call wraps a new SafeDatabase around the helper's cached writable database.
         */
        fun openDatabase(): SafeDatabase? {
            val helper = instance

            if (helper != null) {
                return SafeDatabase(helper.writableDatabase)
            }

            return null
        }

        // Get the last insert id
        // This is used to get the id of the last inserted row
        // It uses the "last_insert_rowid()" SQLite function
        fun lastInsertId(): Int? {
            // last_insert_rowid reports the last insert on this connection, so it matches an
            // insert only if it was made through the same helper. Without a helper the result is
            // null.
            val cursor = openDatabase()?.rawQuery("SELECT last_insert_rowid()", null)
            cursor?.moveToFirst()
            val id = cursor?.getInt(0)
            cursor?.close()
            return id
        }
    }
}
