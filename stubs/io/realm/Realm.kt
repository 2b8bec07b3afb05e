// Stand-in for Realm Java (io.realm), used because Realm's AAR holds Android-only native libraries
// and needs Realm's bytecode plugin. Written for the JVM/Robolectric build only.
package io.realm

import android.content.Context
import java.io.Closeable
import java.io.File
import java.util.IdentityHashMap

/**
 * Handle on the process-wide store (see RealmStore). Writes must happen inside a write transaction;
 * commitTransaction saves the whole store to a JSON file in the directory given to [init].
 */
class Realm private constructor(val configuration: RealmConfiguration) : Closeable {
    private var closed = false

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    val isClosed: Boolean get() = closed
    val isInTransaction: Boolean get() = RealmStore.txOwner === this

    fun beginTransaction() { checkOpen(); RealmStore.begin(this) }
    fun commitTransaction() { checkInTx(); RealmStore.commit() }
    fun cancelTransaction() { checkInTx(); RealmStore.rollback() }

    /** Runs [transaction] in a write transaction; it is cancelled when the block throws. */
    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try {
            transaction.execute(this)
        } catch (e: Throwable) {
            if (isInTransaction) cancelTransaction()
            throw e
        }
        if (isInTransaction) commitTransaction()
    }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> { checkOpen(); return RealmQuery(clazz) }

    /** Stores a deep copy of [obj] (updating the row with the same primary key) and returns the stored object. */
    @Suppress("UNCHECKED_CAST")
    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E { checkInTx(); return RealmStore.upsert(obj) as E }

    fun insertOrUpdate(obj: RealmObject) { checkInTx(); RealmStore.upsert(obj) }

    /** Detached deep copy of a stored object. */
    fun <E : RealmObject> copyFromRealm(obj: E): E { checkOpen(); return RealmStore.detach(obj, IdentityHashMap()) }

    fun <E : RealmObject> copyFromRealm(objects: Iterable<E>): MutableList<E> {
        checkOpen()
        val done = IdentityHashMap<RealmObject, RealmObject>()
        return objects.mapTo(ArrayList()) { RealmStore.detach(it, done) }
    }

    /** Deletes every object of [clazz], unlinking them from other objects. */
    fun delete(clazz: Class<out RealmObject>) { checkInTx(); RealmStore.delete(RealmStore.query(clazz) { true }) }

    /** Closing inside a write transaction cancels it. */
    override fun close() {
        if (closed) return
        if (isInTransaction) cancelTransaction()
        closed = true
    }

    private fun checkOpen() = check(!closed) { "This Realm instance has already been closed, making it unusable." }
    private fun checkInTx() {
        checkOpen()
        check(isInTransaction) { "Cannot modify managed objects outside of a write transaction." }
    }

    companion object {
        /** Uses context.filesDir as the directory of the store file and (re)loads the store on next use. */
        @JvmStatic fun init(context: Context) = init(context.filesDir)

        /** Same as init(Context) with an explicit directory; null keeps the store in memory only. */
        @JvmStatic fun init(directory: File?) = RealmStore.setup(directory, RealmConfiguration.Builder().build(), true)

        @JvmStatic fun setDefaultConfiguration(configuration: RealmConfiguration) =
            RealmStore.setup(RealmStore.directory, configuration, RealmStore.initialized)

        @JvmStatic fun getDefaultInstance(): Realm {
            val config = RealmStore.config
            check(RealmStore.initialized && config != null) { "Call `Realm.init(Context)` before calling this method." }
            RealmStore.ensureLoaded()
            return Realm(config)
        }
    }
}

class RealmConfiguration private constructor(
    val realmFileName: String,
    val schemaVersion: Long,
    val migration: RealmMigration?,
    val isAllowWritesOnUiThread: Boolean,
) {
    class Builder {
        private var name = "default.realm"
        private var version = 0L
        private var migration: RealmMigration? = null
        private var allowWrites = false

        fun name(filename: String) = apply { name = filename }
        fun schemaVersion(schemaVersion: Long) = apply { version = schemaVersion }
        fun migration(migration: RealmMigration) = apply { this.migration = migration }
        fun allowWritesOnUiThread(allowWritesOnUiThread: Boolean) = apply { allowWrites = allowWritesOnUiThread }
        fun build() = RealmConfiguration(name, version, migration, allowWrites)
    }
}
