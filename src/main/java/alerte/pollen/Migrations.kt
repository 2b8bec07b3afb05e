/*
 * Runs three one-time data migrations in order, each guarded by a boolean preference so later
 * launches skip finished work. Migrations chains the steps through MigrationListener callbacks: a
 * step reports completion, its name is recorded in memory, and the next step starts until none
 * remain, when the caller's listener fires. Step one deletes every stored city. Step two turns the
 * legacy pollen notification settings into an Alert saved on an io thread. Step three deletes
 * Spanish alerts, cities and widget preferences and may queue a user message. computeBuildVersion
 * packs a version triple into one integer.
 */
package alerte.pollen

import alerte.pollen.alert_legacy.dailyForecastNotification.PREF_IS_SCHEDULED_FIRST_REPORT
import alerte.pollen.alert_legacy.dailyForecastNotification.PREF_IS_SCHEDULED_NEXT_REPORT
import alerte.pollen.alert_legacy.dailyForecastNotification.getFirstReportHour
import alerte.pollen.alert_legacy.dailyForecastNotification.getFirstReportMinute
import alerte.pollen.alert_legacy.dailyForecastNotification.getReportThresold
import alerte.pollen.alert_legacy.dailyForecastNotification.isFirstReportEnabled
import alerte.pollen.alert_legacy.getSelectedPollenIds
import alerte.pollen.data.datasource.DbConnector
import alerte.pollen.data.repository.AlertRepository
import alerte.pollen.domain.entities.Alert
import alerte.pollen.domain.entities.City
import alerte.pollen.domain.entities.createLegacyAlert
import alerte.pollen.domain.enums.getAllPollenValues
import alerte.pollen.domain.enums.getPollenEnumByType
import alerte.pollen.domain.interactor.OperationResult
import alerte.pollen.domain.interactor.alerts.AddOrUpdateAlertInteractor
import alerte.pollen.utils.getCityIdsWithWidget
import alerte.pollen.utils.getPref
import alerte.pollen.utils.removePref
import alerte.pollen.utils.setPref

import android.content.Context

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

const val PREF_MIGRATION_1 = "PREF_REMOVED_CITIES_V1"
const val PREF_MIGRATION_2 = "PREF_MIGRATION_2"
const val PREF_MIGRATION_3 = "PREF_MIGRATION_3"

class Migrations(val context: Context){

    /**
     * List order is execution order, and executeMigration dispatches by index into this list.
     */
    private val migrations = listOf("migration_1", "migration_2", "migration_3")

    /**
     * Counts steps started by this instance, which bounds the recursion in executeMigrations.
     */
    private var iterations = 0

    /**
     * Held only in memory for this instance; completion across launches is tracked by the
     * preference flags inside each step.
     */
    private val executedMigrations = mutableListOf<String>()

    /**
     * Returns true when the counts differ; with equal counts, it is true only if some name is
     * still unrecorded.
     */
    private fun hasMoreMigration(): Boolean{
        if(executedMigrations.size != migrations.size){
            return true
        }
        return migrations.map { executedMigrations.contains(it) }.contains(false)
    }

    private fun getNextMigration(): String?{
        return migrations.firstOrNull { !executedMigrations.contains(it) }
    }

    private fun setMigrationComplete(migration: String){
        executedMigrations.add(migration)
    }

    /**
     * Recurses through the step callback rather than a loop, because step two finishes
     * asynchronously on the main thread.
     */
    fun executeMigrations(migrationListener: MigrationListener){
        Timber.d("=======> executeMigrations iterations=$iterations")
        // A normal run starts three steps and never gets here; this fires once four have started.
        if(iterations > migrations.size){
            Timber.d("====> max iteration reached")
            migrationListener.onMigrationComplete()
            return
        }
        // Picks the first name not yet recorded, so steps run strictly in list order.
        val nextMigration = getNextMigration()
        if(nextMigration != null){
            // Incremented before the step starts, so the guard above counts starts, not
            // completions.
            iterations++
            executeMigration(nextMigration, object: MigrationListener{
                override fun onMigrationComplete() {
                    Timber.d("====> onMigrationComplete")
                    setMigrationComplete(nextMigration)
                    if(hasMoreMigration()){
                        Timber.d("====> hasMoreMigration")
                        executeMigrations(migrationListener)
                    }else{
                        migrationListener.onMigrationComplete()
                    }
                }
            })
        }
    }

    fun executeMigration(name: String, migrationListener: MigrationListener){
        Timber.d("=======> executeMigration name=$name")
        when (name) {
            migrations[0] -> {
                migration1(context, migrationListener)
            }
            migrations[1] -> {
                migration2(context, migrationListener)
            }
            migrations[2] -> {
                migration3(context, migrationListener)
            }
        }
    }
}

/**
 * Synchronous: it reports completion on the calling thread whether or not the cities were deleted.
 */
fun migration1(context: Context, migrationListener: MigrationListener) {
    val hasMigrated = getPref(context).getBoolean(PREF_MIGRATION_1, false)
    if(hasMigrated){
        migrationListener.onMigrationComplete()
    }else {
        removeAllCitiesFromV1(context)
        migrationListener.onMigrationComplete()
    }
}

fun hasMigration3(context: Context): Boolean{
    return getPref(context).contains(PREF_MIGRATION_3) && getPref(context).getBoolean(PREF_MIGRATION_3, false)
}

/**
 * The guard flag is set inside removeAllSpanishCities, so this step deletes at most once even if
 * no city matched.
 */
fun migration3(context: Context, migrationListener: MigrationListener) {
    if(hasMigration3(context)){
        migrationListener.onMigrationComplete()
    }else {
        val removedCitiesCount = removeAllSpanishCities(context)
        // A message is queued only when at least one city was removed.
        if(removedCitiesCount > 0){
            InAppMessageManager.scheduleMessageForUser("Because we noticed issues with some spanish cities, we had to remove $removedCitiesCount of your cities. \nYou will have to add them again and re-configure your alerts and widgets. \n\nWe sincerely apologize for this inconvenience.")
        }
        migrationListener.onMigrationComplete()
    }
}

/**
 * Skipped when neither legacy scheduling flag is stored or when this step has already succeeded.
 */
fun migration2(context: Context, migrationListener: MigrationListener) {
    if(hasMigratedLegacyAlert(context)){
        migrationListener.onMigrationComplete()
        return
    }
    if(getPref(context).getBoolean(PREF_MIGRATION_2, false)){
        migrationListener.onMigrationComplete()
        return
    }

    Timber.d("=======> migration2")

    // Covers the 19 legacy pollen ids, 0 through 18.
    val legacyIds = (0..18).toList()
    val types = getAllPollenValues()

    UserManager.getUser()
            .flatMap {
                // The alert is built for the user's first city entry only.
                val city = it.cities[0]
                if(city != null) {
                    val legacySelectedIds = getSelectedPollenIds(context, legacyIds.toTypedArray())
                    Timber.d("======> legacySelectedIds = $legacySelectedIds")
                    // Legacy ids 7..17 are shifted by one, legacy id 18 becomes 7
                    val selectedIds = mutableListOf<Int>()
                    // For example, legacy ids [2, 8, 18] become [2, 9, 7], and legacy id 7 becomes
                    // 8.
                    legacySelectedIds.forEach { id: Int ->
                        if(id > 6 && id < 18){
                            selectedIds.add(id + 1)
                        }else if(id == 18){
                            selectedIds.add(7)
                        }else{
                            selectedIds.add(id)
                        }
                    }
                    Timber.d("======> selectedIds = $selectedIds")
                    val reportThreshold = getReportThresold(context)
                    // Each remapped index looks up a type in getAllPollenValues order, so every
                    // index must lie inside that list.
                    val pollensSelected = selectedIds.map {
                        getPollenEnumByType(types[it])
                    }
                    val legacyAlert = createLegacyAlert(reportThreshold, pollensSelected, city,
                            getFirstReportHour(context), getFirstReportMinute(context), isFirstReportEnabled(context))
                    Timber.d("======> legacyAlert = ${legacyAlert.toDebugString()}")
                    Single.just(legacyAlert)
                }else{
                    // Without a city, a default Alert goes to the validity check below.
                    Single.just(Alert())
                }
            }
            .flatMap{
                Timber.d("======> legacyAlert.isValidAlert = ${it.isValidAlert()}")
                // An invalid alert is not stored and yields a failed result, so the done flag
                // stays unset and the step is attempted again on a later launch.
                if(it.isValidAlert()){
                    AddOrUpdateAlertInteractor(AlertRepository).setAlert(it).buildUseCase()
                }else{
                    Single.just(OperationResult(false))
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ op ->
                Timber.d("=======> Migration legacyAlert op.isSuccess = ${op.isSuccess}")
                // On success the done flag is set and both legacy flags are removed, which also
                // makes hasMigratedLegacyAlert true from then on.
                if(op.isSuccess){
                    Timber.d("=======> Legacy alert migrated = ${(op.data as Alert?)?.toDebugString()}")

                    setPref(context){it.putBoolean(PREF_MIGRATION_2, true)}
                    removePref(context, PREF_IS_SCHEDULED_FIRST_REPORT)
                    removePref(context, PREF_IS_SCHEDULED_NEXT_REPORT)
                }
                // Called on success and failure alike so the migration chain always moves on.
                migrationListener.onMigrationComplete()
            },{
                // Errors are only printed; the done flag stays unset, so the step runs again next
                // launch.
                it.printStackTrace()
                migrationListener.onMigrationComplete()
            })
}

/**
 * True when neither legacy scheduling flag is stored, meaning there is nothing left to convert.
 */
fun hasMigratedLegacyAlert(context: Context): Boolean {
    return (!getPref(context).contains(PREF_IS_SCHEDULED_FIRST_REPORT)
            && !getPref(context).contains(PREF_IS_SCHEDULED_NEXT_REPORT))
}

/**
 * Deletes every City row in a single transaction, then sets the guard flag so the wipe happens
 * once.
 */
fun removeAllCitiesFromV1(context: Context) {
    Timber.d("=======> removeAllCitiesFromV1")
    val dbConnector = DbConnector()
    dbConnector.open()
    dbConnector.get().beginTransaction()
    dbConnector.get().delete(City::class.java)
    dbConnector.get().commitTransaction()
    dbConnector.close()

    setPref(context) {
        it.putBoolean(PREF_MIGRATION_1, true)
    }
}

/**
 * Runs in one Realm transaction: alerts tied to Spanish cities go first, then the cities, then
 * matching widget preferences; returns how many cities were deleted.
 */
fun removeAllSpanishCities(context: Context): Int {
    Timber.d("====> removeAllSpanishCities")

    val dbConnector = DbConnector()
    dbConnector.open()

    val realm = dbConnector.get()
    realm.beginTransaction()
    // Alerts are matched through the country field of their linked city.
    val alerts = realm
            .where(Alert::class.java)
            .equalTo("_city.country", "ES")
            .findAll()
    alerts.deleteAllFromRealm()

    val spanishCities = realm
            .where(City::class.java)
            .equalTo("country", "ES")
            .findAll()
    // The ids are copied before deletion, since deleted Realm objects can no longer be read.
    val spanishCitiesIds = spanishCities
            .map { it.id }
            .toMutableList()
    var citiesRemoved = 0
    // deleteAllFromRealm returns false when nothing was deleted; clearing the ids then skips
    // widget cleanup and leaves the count at zero.
    if(spanishCities.deleteAllFromRealm()){
        citiesRemoved = spanishCitiesIds.size
    }else{
        spanishCitiesIds.clear()
    }

    realm.commitTransaction()

    Timber.d("=====> spanishCitiesIds.size= ${spanishCitiesIds.size}")

    if(spanishCitiesIds.isNotEmpty()) {
        val idsWithWidget = getCityIdsWithWidget(context)
        if(idsWithWidget.isNotEmpty()) {
            // Only widgets showing a deleted city are affected; for example, widget city ids [4,
            // 9] with deleted ids [9] keep only 9.
            val spanishCitiesWithWidget = idsWithWidget.filter { spanishCitiesIds.contains(it) }
            Timber.d("=====> spanishCitiesWithWidget.size= ${spanishCitiesWithWidget.size}")
            if(spanishCitiesWithWidget.isNotEmpty()) {
                // Widget prefs are keyed by widget id and hold the city id, so they are found by value.
                getPref(context).all.filter { it.key.startsWith("AP_WIDGET_FORECAST_") && spanishCitiesWithWidget.contains(it.value) }.keys.forEach {
                    removePref(context, it)
                    Timber.d("=====> removed pref for widget $it")
                }
            }
        }
    }

    dbConnector.close()

    // Set even when no city matched, so this cleanup runs only once.
    setPref(context) {
        it.putBoolean(PREF_MIGRATION_3, true)
    }

    return citiesRemoved
}

/**
 * For example, 3, 1, 2 gives 30000 + 100 + 2 = 30102; minor and patch must stay below 100 or the
 * parts overlap.
 */
fun computeBuildVersion(versionMajor: Int, versionMinor: Int, versionPatch: Int): Int {
    return versionMajor * 10000 +
            versionMinor * 100 +
            versionPatch
}
