/*
 * Shared preference keys, store product identifiers for in-app purchases, and a helper returning
 * one fixed calendar day in epoch milliseconds.
 */
package alerte.pollen

import java.util.Calendar

const val PREF_IS_SQLITE_MIGRATION_NEEDED = "pref_sqlite_m_n"
const val PREF_CHECK_FREE_VERSION = "pref_check_f_v"
const val PREF_USER_BEFORE_V3 = "pref_u_b_v3"

/**
 * Calendar.getInstance keeps the current time of day and the default time zone, so the result
 * shifts with the hour of the call.
 */
fun getDatePublishV3(): Long {
    val c: Calendar = Calendar.getInstance()
    c.set(2020, 4, 13)
    return c.timeInMillis
}

const val SKU_ALERTS = "alerte.pollen.iap.multiple_alerts"
const val SKU_WIDGETS = "alerte.pollen.iap.widgets"
const val SKU_REMOVE_ADS = "alerte.pollen.iap.remove_ads"
const val SKU_PACK = "alerte.pollen.iap.pack"
