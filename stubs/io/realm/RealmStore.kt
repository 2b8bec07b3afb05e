// Stand-in for Realm Java (io.realm), used because Realm's AAR holds Android-only native libraries
// and needs Realm's bytecode plugin. Written for the JVM/Robolectric build only.
package io.realm

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.realm.RealmObject.Companion.DELETED
import io.realm.RealmObject.Companion.MANAGED
import io.realm.annotations.PrimaryKey
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The process-wide store: model class -> (primary key -> stored object). Stored ("managed") objects
 * are plain instances of the model classes; links between them point at other stored instances.
 * One write transaction at a time (others wait); file format: {"schemaVersion", "tables": [{name, class, rows}]}.
 */
internal object RealmStore {
    private val lock = ReentrantLock()
    private val txFree = lock.newCondition()
    private val gson = Gson()
    private val fieldCache = ConcurrentHashMap<Class<*>, List<Field>>()

    @Volatile var directory: File? = null; private set
    @Volatile var config: RealmConfiguration? = null; private set
    @Volatile var initialized = false; private set
    @Volatile var txOwner: Realm? = null; private set
    private var txThread: Thread? = null
    private var loaded = false
    private var version = 0L
    private var nextKey = 1L
    private val tables = LinkedHashMap<Class<*>, LinkedHashMap<Any?, RealmObject>>()
    private var snapshot: Snapshot? = null

    private class Snapshot(
        val tables: List<Pair<Class<*>, LinkedHashMap<Any?, RealmObject>>>,
        val values: IdentityHashMap<RealmObject, List<Any?>>,
        val lists: IdentityHashMap<RealmList<*>, List<Any?>>,
        val nextKey: Long,
    )

    /** Sets directory and configuration and drops the in-memory state; the file is read on next use. */
    fun setup(dir: File?, cfg: RealmConfiguration, init: Boolean) = lock.withLock {
        directory = dir; config = cfg; initialized = init
        tables.clear(); loaded = false; snapshot = null; txOwner = null; txThread = null
        txFree.signalAll()
    }

    fun ensureLoaded() = lock.withLock { if (!loaded) load() }

    // ---- transactions ----

    fun checkWrite() = check(lock.withLock { txThread === Thread.currentThread() }) {
        "Cannot modify managed objects outside of a write transaction."
    }

    fun begin(owner: Realm) = lock.withLock {
        check(txThread !== Thread.currentThread()) { "The Realm is already in a write-transaction." }
        // The wait for another thread's transaction gives up after 30 seconds with
        // IllegalStateException. Realm Java's beginTransaction instead blocks until the write lock
        // is free, with no timeout.
        var waitNanos = TimeUnit.SECONDS.toNanos(30)
        while (txThread != null) {
            check(waitNanos > 0) { "Timed out waiting for the write transaction of thread ${txThread?.name}." }
            waitNanos = txFree.awaitNanos(waitNanos)
        }
        ensureLoaded()
        txOwner = owner; txThread = Thread.currentThread()
        val values = IdentityHashMap<RealmObject, List<Any?>>()
        val lists = IdentityHashMap<RealmList<*>, List<Any?>>()
        for (o in allObjects()) values[o] = fieldsOf(o.javaClass).map { f ->
            f.get(o).also { if (it is RealmList<*>) lists[it] = ArrayList(it.data) }
        }
        snapshot = Snapshot(tables.map { (c, t) -> c to LinkedHashMap(t) }, values, lists, nextKey)
    }

    /** Links every stored object to stored objects only, writes the file and ends the transaction. */
    fun commit() = lock.withLock {
        try {
            val done = IdentityHashMap<RealmObject, RealmObject>()
            for (o in allObjects()) upsert(o, done)
            save()
        } finally { endTx() }
    }

    /** Puts back the fields, list contents and tables recorded by begin(). */
    fun rollback() = lock.withLock {
        val s = snapshot
        if (s != null) {
            for (o in allObjects()) if (!s.values.containsKey(o)) o.realmState = DELETED
            tables.clear(); s.tables.forEach { (c, t) -> tables[c] = t }
            s.values.forEach { (o, vs) -> o.realmState = MANAGED; fieldsOf(o.javaClass).forEachIndexed { i, f -> f.set(o, vs[i]) } }
            @Suppress("UNCHECKED_CAST")
            s.lists.forEach { (l, items) -> (l.data as MutableList<Any?>).apply { clear(); addAll(items) } }
            nextKey = s.nextKey
        }
        endTx()
    }

    private fun endTx() { snapshot = null; txOwner = null; txThread = null; txFree.signalAll() }

    // ---- objects ----

    private fun allObjects(): List<RealmObject> = tables.values.flatMap { it.values }
    private fun table(c: Class<*>) = tables.getOrPut(c) { LinkedHashMap() }

    fun <E : RealmObject> query(c: Class<E>, predicate: (E) -> Boolean): MutableList<E> = lock.withLock {
        ensureLoaded()
        @Suppress("UNCHECKED_CAST")
        (tables[c]?.values?.filter { predicate(it as E) } as List<E>?)?.toMutableList() ?: ArrayList()
    }

    /** Stores [o] (deep): updates the object with the same primary key in place, or adds a new one. */
    fun upsert(o: RealmObject, done: IdentityHashMap<RealmObject, RealmObject> = IdentityHashMap()): RealmObject = lock.withLock {
        checkWrite()
        require(o.realmState != DELETED) { "Object is no longer valid to operate on. Was it deleted?" }
        done[o]?.let { return it }
        val c = o.javaClass
        val target = if (o.realmState == MANAGED) o else {
            val pk = pkField(c)
            val key = if (pk != null) pk.get(o) else nextKey++
            table(c)[key] ?: newInstance(c).also { it.realmState = MANAGED; it.realmKey = key; table(c)[key] = it }
        }
        done[o] = target
        for (f in fieldsOf(c)) {
            val v = f.get(o)
            when (v) {
                is RealmObject -> f.set(target, if (v.realmState == DELETED) null else upsert(v, done))
                is RealmList<*> -> {
                    val items = v.data.filter { it !is RealmObject || it.realmState != DELETED }
                        .map { if (it is RealmObject) upsert(it, done) else it }
                    @Suppress("UNCHECKED_CAST")
                    val dest = (f.get(target) as? RealmList<Any?>)?.takeIf { it.managed } ?: RealmList<Any?>().also { it.managed = true }
                    dest.data.clear(); dest.data.addAll(items); f.set(target, dest)
                }
                else -> f.set(target, v)
            }
        }
        target
    }

    /** Detached deep copy of a stored object (shared links are copied once per call). */
    @Suppress("UNCHECKED_CAST")
    fun <E : RealmObject> detach(o: E, done: IdentityHashMap<RealmObject, RealmObject>): E = lock.withLock {
        require(o.realmState == MANAGED) { "Only valid managed objects can be copied from Realm." }
        done[o]?.let { return it as E }
        val copy = newInstance(o.javaClass)
        done[o] = copy
        fun copyOf(v: Any?): Any? = when {
            v is RealmObject && v.realmState == MANAGED -> detach(v, done)
            v is RealmObject && v.realmState == DELETED -> null
            v is RealmList<*> -> RealmList<Any?>().also { l -> v.data.mapNotNullTo(l.data) { copyOf(it) } }
            else -> v
        }
        for (f in fieldsOf(o.javaClass)) f.set(copy, copyOf(f.get(o)))
        copy
    }

    /** Removes [objects] from their tables, nulls links to them and drops them from lists. */
    fun delete(objects: Collection<RealmObject>) = lock.withLock {
        checkWrite()
        val gone = IdentityHashMap<Any, Boolean>()
        for (o in objects) if (o.realmState == MANAGED) {
            tables[o.javaClass]?.remove(o.realmKey); o.realmState = DELETED; gone[o] = true
        }
        if (gone.isNotEmpty()) for (o in allObjects()) for (f in fieldsOf(o.javaClass)) {
            val v = f.get(o)
            if (v is RealmObject && gone.containsKey(v)) f.set(o, null)
            @Suppress("UNCHECKED_CAST")
            if (v is RealmList<*>) (v.data as MutableList<Any?>).removeAll { it != null && gone.containsKey(it) }
        }
    }


    // ---- reflection ----

    fun fieldsOf(c: Class<*>): List<Field> = fieldCache.getOrPut(c) {
        generateSequence(c) { it.superclass }
            .takeWhile { it != RealmObject::class.java && it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
            .onEach { it.isAccessible = true }
            .toList()
    }

    fun fieldOf(c: Class<*>, name: String): Field? = fieldsOf(c).firstOrNull { it.name == name }
    private fun pkField(c: Class<*>): Field? = fieldsOf(c).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
    private fun isModel(c: Class<*>) = RealmObject::class.java.isAssignableFrom(c)
    private fun isList(f: Field) = RealmList::class.java.isAssignableFrom(f.type)
    private fun <T> newInstance(c: Class<T>): T = c.getDeclaredConstructor().apply { isAccessible = true }.newInstance()

    private fun elementType(f: Field): Type {
        val t = (f.genericType as? ParameterizedType)?.actualTypeArguments?.get(0) ?: Any::class.java
        return if (t is WildcardType) t.upperBounds[0] else t
    }

    private fun rawClass(t: Type): Class<*> = when (t) {
        is Class<*> -> t
        is ParameterizedType -> rawClass(t.rawType)
        else -> Any::class.java
    }

    /** Throws IllegalArgumentException when a query path does not name fields (through links) of [c]. */
    fun checkPath(c: Class<*>, parts: List<String>) {
        var cls = c
        parts.forEachIndexed { i, name ->
            val f = fieldOf(cls, name) ?: throw IllegalArgumentException("Invalid query: field '$name' not found in class '${cls.simpleName}'.")
            if (i < parts.size - 1) cls = when {
                isModel(f.type) -> f.type
                isList(f) && isModel(rawClass(elementType(f))) -> rawClass(elementType(f))
                else -> throw IllegalArgumentException("Invalid query: '$name' in class '${cls.simpleName}' is not a link.")
            }
        }
    }

    fun matches(o: Any, parts: List<String>, i: Int, expected: Any?): Boolean {
        val v = fieldOf(o.javaClass, parts[i])?.get(o)
        if (i == parts.size - 1) return valueEquals(v, expected)
        return when (v) {
            is RealmObject -> matches(v, parts, i + 1, expected)
            is List<*> -> v.any { it != null && matches(it, parts, i + 1, expected) }
            else -> false
        }
    }

    private fun valueEquals(a: Any?, b: Any?): Boolean = when {
        a is Number && b is Number ->
            if (a is Double || a is Float || b is Double || b is Float) a.toDouble() == b.toDouble() else a.toLong() == b.toLong()
        else -> a == b
    }

    // ---- file ----

    private fun file(): File? = config?.let { c -> directory?.let { File(it, c.realmFileName) } }

    private fun load() {
        val cfg = config ?: error("No configuration")
        tables.clear(); nextKey = 1; version = cfg.schemaVersion; loaded = true
        val f = file()?.takeIf { it.exists() } ?: return
        // The file is the JSON text that save() writes, not Realm's own file format. A file
        // written by Realm itself cannot be read here and ends in IllegalStateException.
        val root = try { JsonParser.parseString(f.readText()).asJsonObject } catch (e: Exception) {
            throw IllegalStateException("Cannot read the Realm stand-in file $f", e)
        }
        val stored = root.get("schemaVersion")?.asLong ?: 0L
        val raw = root.getAsJsonArray("tables").map { it.asJsonObject }.mapTo(ArrayList()) { t ->
            RawTable(t["name"].asString, t["class"]?.takeUnless { it.isJsonNull }?.asString, t.getAsJsonArray("rows").mapTo(ArrayList()) { it.asJsonObject })
        }
        val migration = cfg.migration
        // A stored version below the configured one, with no migration set, just loads the rows as
        // they are and never compares the schema. Realm Java throws RealmMigrationNeededException
        // when the schema differs and no migration is given.
        if (stored < cfg.schemaVersion && migration != null) migration.migrate(DynamicRealm(RealmSchema(raw)), stored, cfg.schemaVersion)
        // A stored version above the configured one is kept and loading goes on. Realm Java
        // rejects that case with IllegalArgumentException, because the provided schema version is
        // less than the last one set.
        version = maxOf(stored, cfg.schemaVersion)
        // Pass 1: objects with plain values; pass 2: links, once every table exists.
        val pending = ArrayList<Pair<RealmObject, JsonObject>>()
        for (t in raw) {
            val c = t.className?.let { runCatching { Class.forName(it, false, RealmStore::class.java.classLoader) }.getOrNull() } ?: continue
            if (!isModel(c)) continue
            for (row in t.rows) {
                val o = newInstance(c) as RealmObject
                for (field in fieldsOf(c)) {
                    val j = row[field.name] ?: continue
                    if (isModel(field.type) || isList(field) || (j.isJsonNull && field.type.isPrimitive)) continue
                    field.set(o, gson.fromJson(j, field.genericType))
                }
                val pk = pkField(c)
                val key = if (pk != null) pk.get(o) else row["@key"].asLong.also { nextKey = maxOf(nextKey, it + 1) }
                o.realmState = MANAGED; o.realmKey = key; table(c)[key] = o
                pending += o to row
            }
        }
        for ((o, row) in pending) for (field in fieldsOf(o.javaClass)) {
            val j = row[field.name] ?: continue
            if (isModel(field.type)) field.set(o, resolve(field.type, j))
            else if (isList(field)) {
                val et = elementType(field)
                val list = RealmList<Any?>().also { it.managed = true }
                if (j.isJsonArray) j.asJsonArray.forEach { e ->
                    if (isModel(rawClass(et))) resolve(rawClass(et), e)?.let { list.data.add(it) } else list.data.add(gson.fromJson(e, et))
                }
                field.set(o, list)
            }
        }
        if (stored != version) save()
    }

    private fun resolve(c: Class<*>, j: JsonElement): RealmObject? {
        if (j.isJsonNull) return null
        val pk = pkField(c)
        return tables[c]?.get(if (pk != null) gson.fromJson(j, pk.type) else j.asLong)
    }

    private fun keyJson(o: RealmObject): JsonElement = gson.toJsonTree(o.realmKey)

    private fun save() {
        val f = file() ?: return
        val out = JsonArray()
        for ((c, t) in tables) {
            val rows = JsonArray()
            for (o in t.values) rows.add(JsonObject().apply {
                if (pkField(c) == null) add("@key", keyJson(o))
                for (field in fieldsOf(c)) add(field.name, when (val v = field.get(o)) {
                    null -> JsonNull.INSTANCE
                    is RealmObject -> keyJson(v)
                    is RealmList<*> -> JsonArray().also { a -> v.data.forEach { a.add(if (it is RealmObject) keyJson(it) else gson.toJsonTree(it)) } }
                    else -> gson.toJsonTree(v)
                })
            })
            out.add(JsonObject().apply { addProperty("name", c.simpleName); addProperty("class", c.name); add("rows", rows) })
        }
        val root = JsonObject().apply { addProperty("schemaVersion", version); add("tables", out) }
        f.absoluteFile.parentFile?.mkdirs()
        val tmp = File(f.path + ".tmp")
        tmp.writeText(gson.toJson(root))
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}
