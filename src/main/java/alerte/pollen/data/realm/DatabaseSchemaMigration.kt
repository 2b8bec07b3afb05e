/*
 * A Realm migration that brings older stored schemas up to the current one. The Alert class is
 * added whenever it is absent, whatever the old version is. The numbered steps after it are
 * cumulative, so a store at version 1 passes through all three and one at version 3 only through
 * the last.
 */
package alerte.pollen.data.realm

import io.realm.DynamicRealm
import io.realm.DynamicRealmObject
import io.realm.FieldAttribute
import io.realm.RealmMigration

import timber.log.Timber

class DatabaseSchemaMigration : RealmMigration {
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        Timber.d("====> migrate oldVersion=$oldVersion newVersion=$newVersion")
        val schema = realm.schema

        //create Alert schema if not already created
        if (!schema.contains("Alert")) {
            val alertSchema = schema.create("Alert")
            if (alertSchema != null) {
                alertSchema.addField("id", Int::class.javaPrimitiveType, FieldAttribute.PRIMARY_KEY)
                alertSchema.addField("thresold", Int::class.javaPrimitiveType, FieldAttribute.REQUIRED)

                // The city link is only added when a City class already exists in the schema, so
                // Alert can be created without it.
                val citySchema = schema.get("City")
                if (citySchema != null) {
                    alertSchema.addRealmObjectField("_city", citySchema)
                }

                alertSchema.addField("hour", Int::class.javaPrimitiveType, FieldAttribute.REQUIRED)
                alertSchema.addField("minutes", Int::class.javaPrimitiveType, FieldAttribute.REQUIRED)
                alertSchema.addField("isActive", Boolean::class.javaPrimitiveType, FieldAttribute.REQUIRED)
                alertSchema.addRealmListField("pollens", String::class.java)
                alertSchema.addRealmListField("days", Int::class.javaObjectType)
            }
        }

        // Stores at version 0 or 1 lose City's cityId field when it is present.
        if (oldVersion < 2L) {
            Timber.d("====> migrate from schema version 0 and 1")
            val citySchema = schema.get("City")
            if (citySchema != null && citySchema.hasField("cityId"))
                citySchema.removeField("cityId")
        }

        // A store at version 2, for example, skips the step above and runs this one and the next.
        if (oldVersion < 3L) {
            Timber.d("====> migrate from schema version 2")
            val citySchema = schema.get("City")
            if (citySchema != null) {
                // The field is required, so each existing city is filled with FR; an error on one
                // object is printed and the others still go through.
                citySchema.addField("country", String::class.java, FieldAttribute.REQUIRED)
                    .transform { obj: DynamicRealmObject ->
                        try {
                            obj.set("country", "FR")
                        } catch (e: IllegalStateException) {
                            e.printStackTrace()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
            }
        }

        if (oldVersion < 4L) {
            Timber.d("====> migrate from schema version 3")
            val userSchema = schema.get("User")
            if (userSchema != null) {
                // Each existing user starts the new counter at 0.
                userSchema.addField("nbAlertUpdate", Int::class.javaPrimitiveType).transform { obj: DynamicRealmObject ->
                    try {
                        obj.set("nbAlertUpdate", 0)
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

    }
}
