// Stand-in for Realm Java (io.realm), used because Realm's AAR holds Android-only native libraries
// and needs Realm's bytecode plugin. Written for the JVM/Robolectric build only.
package io.realm.annotations

/** Marks the primary key field. Targets FIELD only, so `@PrimaryKey var id` lands on the backing field. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
