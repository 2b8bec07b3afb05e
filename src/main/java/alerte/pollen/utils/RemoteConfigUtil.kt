/*
 * Reads app settings from Firebase Remote Config. initRemoteConfig fetches and activates values,
 * and every getter then reads whatever values are currently active. Until an activation succeeds,
 * the getters see the library's static defaults: 0, false or an empty string.
 */
package alerte.pollen.utils

import alerte.pollen.App
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import timber.log.Timber

const val CONFIG_MAX_FREE_ALERT_UPDATE = "android_max_free_alert_update"
const val CONFIG_NB_FREE_ALERT_WITHOUT_PAYING = "android_nb_free_alert"
const val CONFIG_COUNTRIES_DISABLED = "countries_disabled"
const val CONFIG_UNDER_MAINTENANCE = "android_under_maintenance"
const val CONFIG_REQUIRED_MIN_VERSION_KEY = "Android_config_minRequiredVersion"
const val CONFIG_NICE_TO_HAVE_VERSION_KEY = "Android_config_niceToHaveVersion"
const val CONFIG_LAST_VERSION_KEY = "Android_config_lastVersion"

fun initRemoteConfig() {
    val remoteConfig = FirebaseRemoteConfig.getInstance()
    // fetchAndActivate completes asynchronously. Success only logs; a failure is printed and added
    // to the Crashlytics log, and there is no retry.
    remoteConfig.fetchAndActivate().addOnCompleteListener {
        if (it.isSuccessful) {
            Timber.d("=====> initRemoteConfig complete isFreeVersion=${isFreeVersion()}")
        }
    }.addOnFailureListener {
        it.printStackTrace()
        FirebaseCrashlytics.getInstance().log(it.toString())
    }
}

/**
 * Items are not trimmed, so "FR, UK" yields " UK". An empty value yields a list holding one empty
 * string, not an empty list.
 */
fun getCountriesDisabled() =
    FirebaseRemoteConfig.getInstance().getString(CONFIG_COUNTRIES_DISABLED).split(",")

val maxFreeAlertUpdate get() =
    FirebaseRemoteConfig.getInstance().getLong(CONFIG_MAX_FREE_ALERT_UPDATE)

val nbFreeAlertWithoutPaying get() =
    FirebaseRemoteConfig.getInstance().getLong(CONFIG_NB_FREE_ALERT_WITHOUT_PAYING).toInt()

/**
 * The result is true only when the stored flag is set, a device code exists and Remote Config
 * holds true under that code as key. A missing App instance, context or device code leaves it
 * false.
 */
fun isFreeVersion(): Boolean {
    var isFree = false

    App.instance?.applicationContext?.let { context ->
        if (getPref(context).getBoolean("pref_check_f_v", false)) {
            App.deviceUniqueCode?.let {
                isFree = FirebaseRemoteConfig.getInstance().getBoolean(it)
            }
        }
    }

    return isFree
}

fun isUnderMaintenance() = FirebaseRemoteConfig.getInstance().getBoolean(CONFIG_UNDER_MAINTENANCE)

/**
 * These three checks compare the configured number with the fixed value 10603. A missing key reads
 * as 0, so none of them reports true before values are fetched.
 */
fun isForceUpdateNeeded() =
    FirebaseRemoteConfig.getInstance().getLong(CONFIG_REQUIRED_MIN_VERSION_KEY) > 10603L


fun isSoftUpdateNeeded() =
    FirebaseRemoteConfig.getInstance().getLong(CONFIG_NICE_TO_HAVE_VERSION_KEY) > 10603L

fun isNewVersionAvailable() =
    FirebaseRemoteConfig.getInstance().getLong(CONFIG_LAST_VERSION_KEY) > 10603L
