// Stand-in for Realm Java (io.realm), used because Realm's AAR holds Android-only native libraries
// and needs Realm's bytecode plugin. Written for the JVM/Robolectric build only.
package io.realm

/** Base class of model classes. Managed instances are the stored objects themselves. */
abstract class RealmObject {
    /** 0 = unmanaged, 1 = managed (stored), 2 = deleted / rolled back. Transient: not part of the data. */
    @Transient internal var realmState: Int = UNMANAGED
    @Transient internal var realmKey: Any? = null

    fun isValid(): Boolean = realmState != DELETED

    fun deleteFromRealm() {
        require(realmState != UNMANAGED) { "Object not managed by Realm, so it cannot be removed." }
        check(realmState == MANAGED) { "Object is no longer valid to operate on. Was it deleted?" }
        RealmStore.delete(listOf(this))
    }

    internal companion object {
        const val UNMANAGED = 0
        const val MANAGED = 1
        const val DELETED = 2
    }
}

/**
 * List used for model fields. Once managed (a field of a stored object) it may only change inside a
 * write transaction, and unmanaged RealmObjects added to it are upserted into the store.
 */
open class RealmList<E>() : AbstractMutableList<E>() {
    internal val data = ArrayList<E>()
    @Transient internal var managed = false

    override val size: Int get() = data.size
    override fun get(index: Int): E = data[index]
    override fun add(index: Int, element: E) { data.add(index, prepare(element)) }
    override fun set(index: Int, element: E): E = data.set(index, prepare(element))
    override fun removeAt(index: Int): E { if (managed) RealmStore.checkWrite(); return data.removeAt(index) }

    /** Moves the element at [oldPos] to [newPos], shifting the others. */
    fun move(oldPos: Int, newPos: Int) {
        if (managed) RealmStore.checkWrite()
        data.add(newPos, data.removeAt(oldPos))
    }

    @Suppress("UNCHECKED_CAST")
    private fun prepare(element: E): E {
        if (!managed) return element
        RealmStore.checkWrite()
        return if (element is RealmObject) RealmStore.upsert(element) as E else element
    }
}

/** Result of a query: a snapshot list of managed objects. */
class RealmResults<E : RealmObject> internal constructor(private val items: MutableList<E>) : AbstractList<E>() {
    override val size: Int get() = items.size
    override fun get(index: Int): E = items[index]

    /** Deletes every object of this result from the store and empties this result (it is live in Realm). */
    fun deleteAllFromRealm(): Boolean {
        val any = items.any { it.realmState == RealmObject.MANAGED }
        RealmStore.delete(items)
        items.clear()
        return any
    }
}

/** Query over one model class; conditions are ANDed. Field paths may go through links ("_city.id"). */
class RealmQuery<E : RealmObject> internal constructor(private val clazz: Class<E>) {
    private val conditions = ArrayList<Pair<List<String>, Any?>>()

    fun equalTo(fieldName: String, value: String?) = add(fieldName, value)
    fun equalTo(fieldName: String, value: Int?) = add(fieldName, value)
    fun equalTo(fieldName: String, value: Long?) = add(fieldName, value)
    fun equalTo(fieldName: String, value: Double?) = add(fieldName, value)
    fun equalTo(fieldName: String, value: Float?) = add(fieldName, value)
    fun equalTo(fieldName: String, value: Boolean?) = add(fieldName, value)

    private fun add(path: String, value: Any?): RealmQuery<E> {
        val parts = path.split('.')
        RealmStore.checkPath(clazz, parts)
        conditions += parts to value
        return this
    }

    fun findAll(): RealmResults<E> =
        RealmResults(RealmStore.query(clazz) { o -> conditions.all { (p, v) -> RealmStore.matches(o, p, 0, v) } })

    fun findFirst(): E? = findAll().firstOrNull()
    fun count(): Long = findAll().size.toLong()

    /** Largest value of a numeric field (Long for integer fields, Double otherwise); null when no rows. */
    fun max(fieldName: String): Number? {
        val f = RealmStore.fieldOf(clazz, fieldName) ?: throw IllegalArgumentException("Field '$fieldName' does not exist.")
        val values = findAll().mapNotNull { f.get(it) as Number? }
        if (values.isEmpty()) return null
        return if (values.any { it is Double || it is Float }) values.maxOf { it.toDouble() } else values.maxOf { it.toLong() }
    }
}
