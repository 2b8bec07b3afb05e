package alerte.pollen.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

/**
 * Flags 0 is enough for the install and update times read below.
 */
fun Context.getPackageInfo2(): PackageInfo =
    packageManager.getPackageInfo(packageName, 0)

/**
 * Null when the package manager cannot resolve this package name.
 */
fun Context.getFirstInstallTime(): Long? = try {
    getPackageInfo2().firstInstallTime
} catch (e: PackageManager.NameNotFoundException) {
    null
}

fun Context.getLastUpdateTime(): Long? = try {
    getPackageInfo2().lastUpdateTime
} catch (e: PackageManager.NameNotFoundException) {
    null
}
