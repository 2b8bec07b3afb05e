/*
 * Context helpers for package queries, launching other apps, the store or an e-mail composer,
 * picking a cache directory and classifying the current launch. Package lookups go through
 * getPackageInfo, and the version getters and isFirstInstall build on it. appStart combines
 * versionCode, isFirstInstall and a stored preference, then caches its result in a file-level
 * variable for the rest of the process. Store pages are opened by the private launchPlaystore,
 * which tries the market scheme first and falls back to the web URI when no activity can handle
 * it.
 */
package alerte.pollen.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.preference.PreferenceManager
import androidx.core.content.ContextCompat
import androidx.core.os.EnvironmentCompat
import java.io.File

/**
 * Values returned by appStart.
 */
const val UNKNOWN: Int = -1
/**
 * FIRST_TIME means there is no stored version and the install was never updated.
 * FIRST_TIME_VERSION means the stored version is lower than the current one. NORMAL covers every
 * other case.
 */
const val FIRST_TIME: Int = 0
const val FIRST_TIME_VERSION : Int = 1
const val NORMAL : Int = 2
private const val LAST_APP_VERSION = "lastAppVersion"

/**
 * Is this app installed
 */
fun Context.isAppInstalled(packageName: String) = try {
    // A package that is not installed throws NameNotFoundException, which is reported as false.
    packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES) != null
} catch (e: PackageManager.NameNotFoundException) {
    false
}

/**
 * Launch this app if possible
 *
 * @return true if success
 */
fun Context.launchApp(packageName: String): Boolean = try {
    // A null launch intent means there is nothing to start, so the function returns false without
    // calling startActivity.
    val intent = packageManager.getLaunchIntentForPackage(packageName)
    if (intent != null) {
        startActivity(intent)
        true
    } else {
        false
    }
} catch (e: ActivityNotFoundException) {
    false
}

private val MARKET_URI = Uri.parse("market://details")
private val MARKET_WEB_URI = Uri.parse("https://play.google.com/store/apps/details")
private const val PACKAGE_NAME_PARAM = "id"
private const val REFERRER_PARAM = "referrer"

private fun Context.launchPlaystore(
    packageName: String,
    campaignParameters: CampaignParameters?,
    baseUri: Uri,
) {
    // appendQueryParameter encodes the whole referrer string as one value. For package pkg with
    // source "app", this gives details?id=pkg&referrer=utm_source%3Dapp.
    startActivity(Intent(Intent.ACTION_VIEW,
        baseUri.buildUpon().apply {
            appendQueryParameter(PACKAGE_NAME_PARAM, packageName)
            // If every campaign field is null, toParams returns an empty string rather than null,
            // so an empty referrer parameter is still appended.
            campaignParameters?.toParams()?.let { params ->
                appendQueryParameter(REFERRER_PARAM, params)
            }
        }.build()
    ))
}

/**
 * Open a playstore page on this app
 * Fallback to open the browser to the playstore page
 */
fun Context.launchPlaystore(packageName: String, campaignParameters: CampaignParameters? = null) = try {
    // Only ActivityNotFoundException from the market attempt triggers the web fallback. A failure
    // in the fallback propagates to the caller.
    launchPlaystore(packageName, campaignParameters, MARKET_URI)
} catch (e: ActivityNotFoundException) {
    launchPlaystore(packageName, campaignParameters, MARKET_WEB_URI)
}

fun Context.isCurrentApp(packageName: String): Boolean {
    return this.packageName == packageName
}

@Throws(PackageManager.NameNotFoundException::class)
fun Context.getPackageInfo(): PackageInfo {
    return packageManager.getPackageInfo(packageName, 0)
}

fun Context.canOpen(intent: Intent?): Boolean {
    return getOpeningActivities(intent).isNotEmpty()
}

@Throws(PackageManager.NameNotFoundException::class)
fun Context.declaresPermission(permission: String): Boolean {
    val flags = PackageManager.GET_PERMISSIONS
    // This checks the permissions the app requests in its manifest. A null requestedPermissions
    // array counts as false.
    packageManager.getPackageInfo(packageName, flags)?.let { packageInfo ->
        return packageInfo.requestedPermissions?.any { declaredPermission -> declaredPermission == permission }
            ?: false
    }
    return false
}

/** Mounted external cache dir with the most space, else the internal cache dir if allowed. */
fun Context.findBestCacheDir(useInternalCache: Boolean = true): File? =
    ContextCompat.getExternalCacheDirs(this)
        .asSequence()
        .filterNotNull()
        .filter { EnvironmentCompat.getStorageState(it) == Environment.MEDIA_MOUNTED }
        .maxByOrNull { cacheDir ->
            try {
                // A directory whose free space cannot be read ranks lowest through Long.MIN_VALUE
                // instead of aborting the search. If no mounted external directory remains, the
                // internal cacheDir is returned only when useInternalCache is true; otherwise the
                // result is null.
                cacheDir.getAvailableSpace()
            } catch (e: Exception) {
                Long.MIN_VALUE
            }
        }
        .let { if (it == null && useInternalCache) cacheDir else it }

val Context.applicationName: String
    get() = getString(applicationInfo.labelRes)

val Context.versionName: String
    @Throws(PackageManager.NameNotFoundException::class)
    get() = getPackageInfo().versionName

@Suppress("DEPRECATION")
val Context.versionCode: Int
    @Throws(PackageManager.NameNotFoundException::class)
    get() = getPackageInfo().versionCode

val Context.longVersionCode: Long
    @Throws(PackageManager.NameNotFoundException::class)
    get() = getPackageInfo().longVersionCode

/**
 * -1 means not yet computed. The value is shared by every Context and lasts until the process
 * restarts.
 */
private var APP_START = -1

@AppStart
val Context.appStart: Int
    @Throws(PackageManager.NameNotFoundException::class)
    get() {
        // Example: stored version 5 and versionCode 6 give FIRST_TIME_VERSION, and 6 is then
        // saved, so the next process gets NORMAL. With no stored version but an updated install,
        // -1 < versionCode also gives FIRST_TIME_VERSION.
        if (APP_START == -1) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            val lastVersion = prefs.getInt(LAST_APP_VERSION, UNKNOWN)
            val nowVersion: Int = versionCode
            APP_START = when {
                lastVersion == UNKNOWN && isFirstInstall() -> FIRST_TIME
                lastVersion < nowVersion -> FIRST_TIME_VERSION
                else -> NORMAL
            }

            // The current version is written on every first computation. apply saves it
            // asynchronously.
            prefs.edit().putInt(LAST_APP_VERSION, nowVersion).apply()
        }
        return APP_START
    }

/** Whether the package has never been updated since it was installed. */
fun Context.isFirstInstall(): Boolean =
        try {
            // Equal install and update times mean the package was never updated. A failed lookup
            // counts as false.
            getPackageInfo().run { firstInstallTime == lastUpdateTime }
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

/** Time the package was first installed, or null if unknown. */
val Context.firstInstallTime: Long?
    get() {
        return try {
            getPackageInfo().firstInstallTime
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

/** Time the package was last updated, or null if unknown. */
val Context.lastUpdateTime: Long?
    get() {
        return try {
            getPackageInfo().lastUpdateTime
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

/** Whether the package was launched for the first time. */
@Throws(PackageManager.NameNotFoundException::class)
fun Context.isFirstLaunch(): Boolean {
    // Reading appStart can trigger its first computation and the preference write.
    return appStart == FIRST_TIME
}

fun Context.getOpeningActivities(intent: Intent?): List<ResolveInfo> {
    val intents = intent?.let {
        // A null intent yields an empty list. MATCH_DEFAULT_ONLY limits results to activities that
        // accept CATEGORY_DEFAULT.
        packageManager.queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY)
    }
    return intents ?: emptyList()
}

fun Context.isIntentAvailable(intent: Intent?): Boolean =
    getOpeningActivities(intent).isNotEmpty()

/** Opens this app's page in the store. */
fun openPlayStore(context: Context) = context.launchPlaystore(context.packageName)

/** Opens the e-mail app on a new message to addresses. */
fun Context.composeEmail(addresses: Array<String>, subject: String, text: String) = try {
    // SENDTO with a mailto URI limits handlers to e-mail apps. A missing handler is caught, and
    // the call then does nothing.
    startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
        putExtra(Intent.EXTRA_EMAIL, addresses)
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, text)
    })
} catch (e: ActivityNotFoundException) {
}
