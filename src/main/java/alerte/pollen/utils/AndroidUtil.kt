/*
 * Turns a stored night-mode choice into the app-wide AppCompat night mode and reports whether an
 * activity is currently showing night resources. The choice is matched against NightModeOption
 * ordinals, so reordering that enum changes which mode a stored position picks.
 */
package alerte.pollen.utils

import alerte.pollen.domain.enums.NightModeOption
import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import timber.log.Timber

fun setNightMode(position: Int) {
    Timber.d("=====> setNightMode $position")
    // Android P and later follow the system setting, Lollipop through O use the automatic mode,
    // and older versions keep the current default. A position that matches no ordinal also leaves
    // the mode unchanged.
    if (position == NightModeOption.SYSTEM_DEFAULT.ordinal) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Timber.d("=====> MODE_NIGHT_FOLLOW_SYSTEM")
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Timber.d("=====> MODE_NIGHT_AUTO")
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO)
        }

    } else if (position == NightModeOption.ALWAYS_ON.ordinal) {
        Timber.d("=====> ALWAYS_ON")
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
    } else if (position == NightModeOption.ALWAYS_OFF.ordinal) {
        Timber.d("=====> ALWAYS_OFF")
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }
}

fun isDarkTheme(activity: Activity): Boolean {
    // The mask keeps only the night bits of uiMode, because the ui mode type shares the same field
    // and would make a plain equality check fail.
    return activity.resources.configuration
        .uiMode  and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}
