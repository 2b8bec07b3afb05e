/*
 * Builds text descriptions of the device from Build fields: a readable info string, a debug code,
 * and an installation code. The installation code is an HMAC-SHA256 of the device fields and the
 * install time, keyed by a salt made from that same time.
 */
package alerte.pollen.data.utils

import android.os.Build

fun getDeviceInfo(): String {
    var androidInfo = "os-version:" + System.getProperty("os.version") + " (" + Build.VERSION.INCREMENTAL + ");";
    androidInfo += "api-level:" + Build.VERSION.SDK_INT + ";"
    androidInfo += "device:" + Build.DEVICE + ";";
    androidInfo += "product:" + Build.PRODUCT + ";";
    androidInfo += "model:" + getDeviceModel()
    return androidInfo
}

fun getDeviceModel(): String {
    val manufacturer = Build.MANUFACTURER
    val model = Build.MODEL
    // If the manufacturer is "Google" and the model is "Pixel 5", the model lacks the prefix, so
    // the result is "Google Pixel 5".
    return if (model.startsWith(manufacturer)) {
        model.capitalize()
    } else {
        manufacturer.capitalize() + " " + model
    }
}

fun getDeviceUniqueCodeDebug(): String {
    var androidInfo = "device:" + Build.DEVICE + ";";
    androidInfo += "product:" + Build.PRODUCT + ";";
    androidInfo += "model:" + getDeviceModel()
    return androidInfo;
}

fun getDeviceUniqueCode(installTime: Long): String {
    var androidInfo = "device:" + Build.DEVICE + ";";
    androidInfo += "product:" + Build.PRODUCT + ";";
    androidInfo += "manufacturer:" + Build.MANUFACTURER + ";";
    androidInfo += "model:" + Build.MODEL + ";";
    androidInfo += "installTime:" + installTime;
    // The salt depends only on installTime, not the clock, so the same fields and install time
    // always give the same code.
    return "c" + encodeApiKey(androidInfo, createSaltUniqueForInstallation(installTime));
}
