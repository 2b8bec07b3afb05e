/*
 * Forwards statements to the wrapped database. On a "no such table" failure it builds a new
 * helper, keeps that helper's writable database for this and later calls, and retries the
 * statement once.
 */
package app.db

import alerte.pollen.App
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

// Wraps a database and reopens it once when a statement fails with "no such table"
class SafeDatabase(var database: SQLiteDatabase) {

    fun execSql(sql: String, bindArgs: Array<Any>) {
        try {
            database.execSQL(sql, bindArgs)
        } catch (e: Exception) {
            val message = e.message ?: "Error while executing execSQL"
            // Any other message, including the default text used when the message is null,
            // rethrows the original exception.
            if (!message.contains("no such table")) {
                throw e
            }

            // Without an App instance no helper can be built, so the original exception is
            // rethrown; an exception from the retry itself is not caught.
            App.getInstance()?.let {
                database = AppDatabaseHelper.createHelper(it).writableDatabase
                database.execSQL(sql, bindArgs)
                return
            }

            throw e
        }
    }

    fun rawQuery(sql: String, selectionArgs: Array<String>?): Cursor {
        try {
            return database.rawQuery(sql, selectionArgs)
        } catch (e: Exception) {
            val message = e.message ?: "Error while executing rawQuery"
            if (!message.contains("no such table")) {
                throw e
            }

            val app = App.getInstance() ?: throw e
            database = AppDatabaseHelper.createHelper(app).writableDatabase
            return database.rawQuery(sql, selectionArgs)
        }
    }
}
