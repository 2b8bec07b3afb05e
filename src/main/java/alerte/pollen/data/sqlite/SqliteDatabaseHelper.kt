/*
 * Defines version 1 of the SQLite schema used by the Realm migration. It creates the Cities,
 * Alerts and Users tables together the first time the database file is created. The db property
 * opens the database for writing on access. List-valued columns are plain TEXT that holds JSON
 * written by the migration helper.
 */
package alerte.pollen.data.sqlite

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class SqliteDatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Each access calls writableDatabase, which opens the database (creating it on first use);
     * SQLiteOpenHelper keeps it open for later calls.
     */
    val db: SQLiteDatabase
        get() = writableDatabase

    companion object {
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade for existing files instead of
         * onCreate.
         */
        private const val DATABASE_VERSION = 1
        private const val DATABASE_NAME = "ap_sqlite_database.db"

        private const val TABLE_CITY = """
            CREATE TABLE Cities (
                id TEXT PRIMARY KEY,
                name TEXT,
                cityArea TEXT,
                latitude TEXT,
                longitude TEXT,
                country TEXT
            )
        """

        /**
         * pollens and days hold JSON array text, and city_id holds an id from Cities.
         */
        private const val TABLE_ALERT = """
            CREATE TABLE Alerts (
                id INTEGER PRIMARY KEY,
                thresold INTEGER,
                city_id TEXT,
                pollens TEXT,
                days TEXT,
                hour INTEGER,
                minutes INTEGER,
                isActive BOOLEAN,
                FOREIGN KEY (city_id) REFERENCES CityTable(id)
            )
        """

        /**
         * The cities column stores a JSON array of city ids, not rows.
         */
        private const val TABLE_USER = """
            CREATE TABLE Users (
                id INTEGER PRIMARY KEY,
                nbAlertUpdate INTEGER,
                cities TEXT,
                isOldAndroidUser BOOLEAN
            )
        """
    }

    /**
     * Runs once, when the database file does not exist yet, and creates the three tables in the
     * order shown.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Create tables
        db.execSQL(TABLE_CITY)
        db.execSQL(TABLE_ALERT)
        db.execSQL(TABLE_USER)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Handle database upgrades here
    }
}
