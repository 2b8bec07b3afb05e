/*
 * Reads this app's install and last-update times in epoch milliseconds, returning null when the
 * package lookup throws NameNotFoundException.
 */
package alerte.pollen.utils

import android.content.Context
import android.content.pm.PackageManager

fun Context.getFirstInstallTime(): Long? = try {
    getPackageInfo().firstInstallTime
} catch (e: PackageManager.NameNotFoundException) {
    null
}

fun Context.getLastUpdateTime(): Long? = try {
    getPackageInfo().lastUpdateTime
} catch (e: PackageManager.NameNotFoundException) {
    null
}
