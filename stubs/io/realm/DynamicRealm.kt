// Stand-in for Realm Java (io.realm), used because Realm's AAR holds Android-only native libraries
// and needs Realm's bytecode plugin. Written for the JVM/Robolectric build only.
package io.realm

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/** Called when the stored schema version is lower than the configured one. */
fun interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

enum class FieldAttribute { INDEXED, PRIMARY_KEY, REQUIRED }

/** One table of the store file as read from disk, before it is turned into objects. */
internal class RawTable(val name: String, val className: String?, val rows: MutableList<JsonObject>)

/** Schema-level view of the stored rows, handed to RealmMigration.migrate. */
class DynamicRealm internal constructor(val schema: RealmSchema)

class RealmSchema internal constructor(private val tables: MutableList<RawTable>) {
    fun contains(className: String): Boolean = tables.any { it.name == className }
    fun get(className: String): RealmObjectSchema? = tables.firstOrNull { it.name == className }?.let { RealmObjectSchema(it) }
    fun create(className: String): RealmObjectSchema =
        get(className) ?: RawTable(className, null, ArrayList()).also { tables += it }.let { RealmObjectSchema(it) }
}

/** Field-level changes apply to every stored row of the class (fields unknown to the model are ignored on load). */
class RealmObjectSchema internal constructor(private val table: RawTable) {
    private val added = LinkedHashSet<String>()

    fun interface Function {
        fun apply(obj: DynamicRealmObject)
    }

    val className: String get() = table.name

    fun hasField(fieldName: String): Boolean = fieldName in added || table.rows.any { it.has(fieldName) }

    fun addField(fieldName: String, fieldType: Class<*>?, vararg attributes: FieldAttribute): RealmObjectSchema {
        val required = FieldAttribute.REQUIRED in attributes || FieldAttribute.PRIMARY_KEY in attributes
        val default: JsonElement = when (fieldType) {
            Int::class.javaPrimitiveType, Long::class.javaPrimitiveType, Short::class.javaPrimitiveType,
            Byte::class.javaPrimitiveType, Float::class.javaPrimitiveType, Double::class.javaPrimitiveType -> JsonPrimitive(0)
            Boolean::class.javaPrimitiveType -> JsonPrimitive(false)
            String::class.java -> if (required) JsonPrimitive("") else JsonNull.INSTANCE
            else -> if (required && fieldType != null && Number::class.java.isAssignableFrom(fieldType)) JsonPrimitive(0) else JsonNull.INSTANCE
        }
        return addWithDefault(fieldName, default)
    }

    fun addRealmObjectField(fieldName: String, objectSchema: RealmObjectSchema) = addWithDefault(fieldName, JsonNull.INSTANCE)
    fun addRealmListField(fieldName: String, objectSchema: RealmObjectSchema) = addWithDefault(fieldName, JsonArray())
    fun addRealmListField(fieldName: String, primitiveType: Class<*>) = addWithDefault(fieldName, JsonArray())

    fun removeField(fieldName: String): RealmObjectSchema {
        added.remove(fieldName)
        table.rows.forEach { it.remove(fieldName) }
        return this
    }

    /** Runs [function] over every stored row of this class. */
    fun transform(function: Function): RealmObjectSchema {
        table.rows.forEach { function.apply(DynamicRealmObject(it)) }
        return this
    }

    private fun addWithDefault(fieldName: String, default: JsonElement): RealmObjectSchema {
        added += fieldName
        table.rows.forEach { if (!it.has(fieldName)) it.add(fieldName, default.deepCopy()) }
        return this
    }
}

/** One stored row during a migration. */
class DynamicRealmObject internal constructor(private val row: JsonObject) {
    fun set(fieldName: String, value: Any?) {
        row.add(fieldName, if (value == null) JsonNull.INSTANCE else gson.toJsonTree(value))
    }

    private companion object { val gson = Gson() }
}
