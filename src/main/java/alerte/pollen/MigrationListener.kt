/*
 * Callback that a migration step invokes once its work has finished.
 */
package alerte.pollen

interface MigrationListener {
    fun onMigrationComplete()
}
