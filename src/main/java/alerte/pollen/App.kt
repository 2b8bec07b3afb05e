/*
 * Sets up the process-wide services at start and gives the rest of the code the application object
 * and facts about the device. onCreate stores the instance first, so instance, getContext and the
 * lazy deviceUniqueCode give null before it runs. It then plants logging, opens Realm with the
 * migrating schema, builds the Retrofit connector, loads remote config, applies the saved night
 * mode, creates the notification channel and connects billing. The AppContract methods pass the
 * version and the install times to the data layer.
 */
package alerte.pollen

import alerte.pollen.billing.BillingClientLifecycle
import alerte.pollen.data.AppContract
import alerte.pollen.data.common.RetrofitConnector
import alerte.pollen.data.realm.DatabaseSchemaMigration
import alerte.pollen.data.utils.getDeviceUniqueCode
import alerte.pollen.settings.PREF_NIGHT_MODE
import alerte.pollen.utils.firstInstallTime
import alerte.pollen.utils.getPref
import alerte.pollen.utils.initRemoteConfig
import alerte.pollen.utils.lastUpdateTime
import alerte.pollen.utils.setNightMode
import alerte.pollen.utils.versionName

import android.app.Application
import android.content.Context
import android.telephony.TelephonyManager

import io.realm.Realm
import io.realm.RealmConfiguration

import java.util.Locale

import timber.log.Timber

class App : Application(), AppContract {

    companion object {
        /**
         * Set only in onCreate, so it stays null if read before then.
         */
        var instance: App? = null
            private set

        /** This installation's code, from the device and the install time. */
        val deviceUniqueCode: String? by lazy { instance?.let { getDeviceUniqueCode(it.firstInstallTime ?: 0L) } }

        fun getContext(): Context? = instance?.applicationContext
    }

    /** The device's country, from the network, else the SIM, else the locale. */
    val countryCode: String? by lazy {
        // Computed once, on first use. Without a telephony service both ISO fields are null, so
        // the locale's country is used, and if all three are empty the result is null. Example:
        // network "" and SIM "fr" give "FR".
        val telephony = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        listOf(telephony?.networkCountryIso, telephony?.simCountryIso, Locale.getDefault().country)
            .firstOrNull { !it.isNullOrEmpty() }?.uppercase()
    }

    var billingClientLifecycle: BillingClientLifecycle? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        Timber.plant(Timber.DebugTree())
        Realm.init(this)
        // Realm.init must come first. The schema version and the migration let Realm open a
        // database written with an older schema.
        Realm.setDefaultConfiguration(
            RealmConfiguration.Builder()
                .schemaVersion(4)
                .migration(DatabaseSchemaMigration())
                .allowWritesOnUiThread(true)
                .build()
        )
        RetrofitConnector(this)
        initRemoteConfig()
        setNightMode(getPref(this).getInt(PREF_NIGHT_MODE, 0))
        NotificationManager(this).createNotificationChannel()
        billingClientLifecycle = BillingClientLifecycle(this).also { it.create() }
    }

    override fun getAppVersion(): String = versionName

    override fun getFirstInstallTime(): Long? = firstInstallTime

    override fun getLastUpdateTime(): Long? = lastUpdateTime
}
