/*
 * Sends in-app usage events (navigation, display settings, sharing, purchases, widgets, alerts and
 * cities) to Firebase Analytics. Every function accepts a possibly null FirebaseAnalytics, as
 * receiver or as parameter, and silently does nothing when it is null, so callers need no null
 * check. Event names and bundle keys come from the constants declared first, and each function
 * maps its arguments onto those keys before calling logEvent. The alert and city counters log two
 * events per call. The purchase-success event also reads a startup counter and install and update
 * times from the Context.
 */
package alerte.pollen.utils.TrackingUtil

import alerte.pollen.locateMyCity.PREF_NB_APP_STARTUP
import alerte.pollen.utils.getFirstInstallTime
import alerte.pollen.utils.getLastUpdateTime
import alerte.pollen.utils.getPref

import android.content.Context
import android.os.Bundle

import com.android.billingclient.api.Purchase
import com.google.firebase.analytics.FirebaseAnalytics

const val PAGE_CITY_FORECAST = "page_city_forecast"
const val PAGE_ALERT_LIST = "page_alert_list"
const val PAGE_WIDGET_LIST = "page_widget_list"
const val PAGE_SHOP = "page_shop"

/**
 * Short item labels stored under ATTR_ITEM by the purchase trackers when the SKU matches one of
 * the four known SKU strings.
 */
const val ITEM_PACK = "pack"
const val ITEM_ADS = "ads"
const val ITEM_ALERT = "alert"
const val ITEM_WIDGET = "widget"

// SECTION ATTRIBUTES
const val ATTR_NIGHT_MODE = "night_mode"
/**
 * Keys used inside event bundles. ATTR_ADD_MODE_GPS and ATTR_ADD_MODE_MANUAL below are values
 * stored under ATTR_ADD_MODE, not keys.
 */
const val ATTR_THEME = "theme"
const val ATTR_ENABLED = "is_enabled"
const val ATTR_ITEM = "item"
const val ATTR_SKU = "sku"
const val ATTR_ORDER_ID = "order_id"
const val ATTR_PACKAGE = "package"
const val ATTR_PURCHASE_TIME = "order_time"
const val ATTR_PURCHASE_STATE = "order_state"
const val ATTR_NB_SESSION = "nb_session"
const val ATTR_TIME_LAST_UPDATE = "last_update"
const val ATTR_TIME_FIRST_INSTALL = "first_install"
const val ATTR_NB = "ap_nb"
const val ATTR_CITY = "city"
const val ATTR_POLLEN = "pollen"
const val ATTR_CITY_ID = "city_id"
const val ATTR_PAGE = "page"
const val ATTR_ADD_MODE = "added_mode"
const val ATTR_ADD_MODE_GPS = "gps"
const val ATTR_ADD_MODE_MANUAL = "manual"
const val ATTR_WIDGET_TYPE = "widget_type"

/**
 * Event names passed to logEvent. The first, second, third and "more" variants further down are
 * picked by a count argument.
 */
const val EVENT_CHANGE_DISPLAY_METEO = "ap_change_display_meteo"
const val EVENT_CHANGE_DISPLAY_NIGHT_MODE = "ap_change_display_night_mode"
const val EVENT_CHANGE_DISPLAY_THEME = "ap_change_display_theme"

const val EVENT_FIRST_CITY_ADDED = "ap_first_city_added"
const val EVENT_SECOND_CITY_ADDED = "ap_second_city_added"
const val EVENT_THIRD_CITY_ADDED = "ap_third_city_added"
const val EVENT_MORE_CITY_ADDED = "ap_more_city_added"
const val EVENT_CITY_ADDED = "ap_city_added"

const val EVENT_PURCHASE_SUCCESS = "ap_purchase_success"
const val EVENT_PURCHASE_FAIL = "ap_purchase_fail"
const val EVENT_CLICK_SEE_PRICE = "ap_click_see_price"
const val EVENT_SHOP_LOAD_RETRY = "ap_shop_load_retry"

const val EVENT_CLICK_MODIFY_SENSITIVE_POLLENS = "ap_click_modify_sensitive_pollens"
const val EVENT_CLICK_SHARE_FORECAST = "ap_share_forecast"
const val EVENT_CLICK_SHARE_APP = "ap_share_app"
const val EVENT_CLICK_SIGNAL_ISSUE = "ap_click_to_signal_issue"

const val EVENT_WIDGET_ADDED = "ap_widget_added"

const val EVENT_ALERT_UPDATED = "ap_alert_updated"
const val EVENT_ALERT_ADDED = "ap_alert_added"
const val EVENT_FIRST_ALERT_ADDED = "ap_first_alert_added"
const val EVENT_SECOND_ALERT_ADDED = "ap_second_alert_added"
const val EVENT_THIRD_ALERT_ADDED = "ap_third_alert_added"
const val EVENT_MORE_ALERT_ADDED = "ap_more_alert_added"

const val EVENT_NAVIGATION_TO_SHOP = "ap_navigation_to_shop"
const val EVENT_NAVIGATION_TO_PRIVACY_POLICY = "ap_navigation_to_privacy_policy"
const val EVENT_NAVIGATION_TO_FAQ = "ap_navigation_to_faq"
const val EVENT_NAVIGATION_TO_SETTINGS = "ap_navigation_to_settings"
const val EVENT_NAVIGATION_TO_CITIES = "ap_navigation_to_cities"
const val EVENT_NAVIGATION_TO_WIDGETS = "ap_navigation_to_widgets"
const val EVENT_NAVIGATION_TO_ALERTS = "ap_navigation_to_alerts"

const val EVENT_CITY_FORECAST_NOT_FOUND = "ap_forecast_not_found"

const val EVENT_VIEW_POLLEN_DETAIL = "ap_view_pollen_detail"

/**
 * The originating page is stored under ATTR_PAGE so navigations to the shop can be split by source
 * screen.
 */
fun FirebaseAnalytics?.trackClickNavigationToShop(from: String) {
    this?.let {
        val bundle = Bundle()
        bundle.putString(ATTR_PAGE, from)
        it.logEvent(EVENT_NAVIGATION_TO_SHOP, bundle)
    }
}

fun FirebaseAnalytics?.trackClickNavigationToPrivacyPolicy() {
    // Parameterless events pass a null bundle, so only the event name is recorded.
    this?.logEvent(EVENT_NAVIGATION_TO_PRIVACY_POLICY, null)
}

fun FirebaseAnalytics?.trackClickNavigationToFAQ() {
    this?.logEvent(EVENT_NAVIGATION_TO_FAQ, null)
}

fun FirebaseAnalytics?.trackClickNavigationToSettings() {
    this?.logEvent(EVENT_NAVIGATION_TO_SETTINGS, null)
}

fun FirebaseAnalytics?.trackClickNavigationToCities() {
    this?.logEvent(EVENT_NAVIGATION_TO_CITIES, null)
}

fun FirebaseAnalytics?.trackClickNavigationToWidgets() {
    this?.logEvent(EVENT_NAVIGATION_TO_WIDGETS, null)
}

fun FirebaseAnalytics?.trackClickNavigationToAlerts() {
    this?.logEvent(EVENT_NAVIGATION_TO_ALERTS, null)
}

fun FirebaseAnalytics?.trackChangeDisplayMeteo(isEnabled: Boolean) {
    this?.let {
        val bundle = Bundle()
        // Stored as a boolean, not a string, under ATTR_ENABLED.
        bundle.putBoolean(ATTR_ENABLED, isEnabled)
        it.logEvent(EVENT_CHANGE_DISPLAY_METEO, bundle)
    }
}

fun FirebaseAnalytics?.trackChangeDisplayTheme(name: String) {
    this?.let {
        val bundle = Bundle()
        bundle.putString(ATTR_THEME, name)
        it.logEvent(EVENT_CHANGE_DISPLAY_THEME, bundle)
    }
}

/**
 * Expects mode 0, 1 or 2, mapped to "auto", "on" and "off". Any other value, for example 3, still
 * logs the event, but with an empty bundle and no night_mode parameter.
 */
fun FirebaseAnalytics?.trackChangeDisplayNightMode(mode: Int) {
    this?.let {
        val bundle = Bundle()
        if (mode == 0) {
            bundle.putString(ATTR_NIGHT_MODE, "auto")
        }
        if (mode == 1) {
            bundle.putString(ATTR_NIGHT_MODE, "on")
        }
        if (mode == 2) {
            bundle.putString(ATTR_NIGHT_MODE, "off")
        }
        it.logEvent(EVENT_CHANGE_DISPLAY_NIGHT_MODE, bundle)
    }
}

fun FirebaseAnalytics?.trackClickModifySensitivePollens() {
    this?.logEvent(EVENT_CLICK_MODIFY_SENSITIVE_POLLENS, null)
}

fun FirebaseAnalytics?.trackClickShareForecast() {
    this?.logEvent(EVENT_CLICK_SHARE_FORECAST, null)
}

fun FirebaseAnalytics?.trackClickShareApp() {
    this?.logEvent(EVENT_CLICK_SHARE_APP, null)
}

fun FirebaseAnalytics?.trackClickSignalIssue() {
    this?.logEvent(EVENT_CLICK_SIGNAL_ISSUE, null)
}

/**
 * Builds one rich success event. It holds the item label, the raw SKU and the order fields from
 * the billing Purchase, plus usage context from the app.
 */
fun trackPurchaseSuccess(context: Context, firebaseAnalytics: FirebaseAnalytics?, sku: String, purchase: Purchase) {
    firebaseAnalytics?.let {
        val bundle = Bundle()

        // Only the four listed SKUs get an ATTR_ITEM label. An unknown SKU falls through with no
        // label, and the raw SKU below is still recorded.
        when (sku) {
            "alerte.pollen.iap.remove_ads" -> bundle.putString(ATTR_ITEM, ITEM_ADS)
            "alerte.pollen.iap.multiple_alerts" -> bundle.putString(ATTR_ITEM, ITEM_ALERT)
            "alerte.pollen.iap.widgets" -> bundle.putString(ATTR_ITEM, ITEM_WIDGET)
            "alerte.pollen.iap.pack" -> bundle.putString(ATTR_ITEM, ITEM_PACK)
        }
        bundle.putString(ATTR_SKU, sku)
        bundle.putString(ATTR_ORDER_ID, purchase.orderId)
        bundle.putString(ATTR_PACKAGE, purchase.packageName)
        bundle.putLong(ATTR_PURCHASE_TIME, purchase.purchaseTime)
        bundle.putInt(ATTR_PURCHASE_STATE, purchase.purchaseState)
        // The session count is read from the PREF_NB_APP_STARTUP preference and defaults to 0 when
        // it was never written.
        bundle.putInt(ATTR_NB_SESSION, context.getPref().getInt(PREF_NB_APP_STARTUP, 0))
        // A null install or update time is replaced by -1. The bundle therefore always carries a
        // long, and -1 marks an unknown time.
        bundle.putLong(ATTR_TIME_FIRST_INSTALL, context.getFirstInstallTime() ?: -1)
        bundle.putLong(ATTR_TIME_LAST_UPDATE, context.getLastUpdateTime() ?: -1)
        it.logEvent(EVENT_PURCHASE_SUCCESS, bundle)
    }
}

/**
 * Uses the same SKU-to-item mapping as trackPurchaseSuccess but sends no order data.
 */
fun trackPurchaseFail(firebaseAnalytics: FirebaseAnalytics?, sku: String) {
    firebaseAnalytics?.let {
        val bundle = Bundle()
        when (sku) {
            "alerte.pollen.iap.remove_ads" -> bundle.putString(ATTR_ITEM, ITEM_ADS)
            "alerte.pollen.iap.multiple_alerts" -> bundle.putString(ATTR_ITEM, ITEM_ALERT)
            "alerte.pollen.iap.widgets" -> bundle.putString(ATTR_ITEM, ITEM_WIDGET)
            "alerte.pollen.iap.pack" -> bundle.putString(ATTR_ITEM, ITEM_PACK)
        }
        bundle.putString(ATTR_SKU, sku)
        it.logEvent(EVENT_PURCHASE_FAIL, bundle)
    }
}

fun trackClickRetryShop(firebaseAnalytics: FirebaseAnalytics?) {
    firebaseAnalytics?.let {
        it.logEvent(EVENT_SHOP_LOAD_RETRY, null)
    }
}

/**
 * The name is recorded as-is under ATTR_ITEM, unlike the purchase trackers, which translate a SKU
 * into an item label.
 */
fun trackClickSeePrice(firebaseAnalytics: FirebaseAnalytics?, name: String) {
    firebaseAnalytics?.let {
        val bundle = Bundle()
        bundle.putString(ATTR_ITEM, name)
        it.logEvent(EVENT_CLICK_SEE_PRICE, bundle)
    }
}

fun trackWidgetAdded(firebaseAnalytics: FirebaseAnalytics?, type: String) {
    firebaseAnalytics?.let {
        val bundle = Bundle()
        bundle.putString(ATTR_WIDGET_TYPE, type)
        it.logEvent(EVENT_WIDGET_ADDED, bundle)
    }
}

fun trackAlertUpdated(firebaseAnalytics: FirebaseAnalytics?, nbUpdate: Int) {
    firebaseAnalytics?.let {
        val bundle = Bundle()
        // The update count is sent under the generic ATTR_NB key.
        bundle.putInt(ATTR_NB, nbUpdate)
        it.logEvent(EVENT_ALERT_UPDATED, bundle)
    }
}

/**
 * Logs two events per call. The first depends on nbAlert: 1, 2 and 3 give the first, second and
 * third events, and any other value, e.g. 4, gives the "more" event. The second is always the
 * generic EVENT_ALERT_ADDED.
 */
fun trackAlertAdded(firebaseAnalytics: FirebaseAnalytics?, nbAlert: Int) {
    when (nbAlert) {
        1 -> firebaseAnalytics?.logEvent(EVENT_FIRST_ALERT_ADDED, null)
        2 -> firebaseAnalytics?.logEvent(EVENT_SECOND_ALERT_ADDED, null)
        3 -> firebaseAnalytics?.logEvent(EVENT_THIRD_ALERT_ADDED, null)
        else -> firebaseAnalytics?.logEvent(EVENT_MORE_ALERT_ADDED, null)
    }

    // Logged regardless of the count, so totals over EVENT_ALERT_ADDED match the number of calls.
    firebaseAnalytics?.logEvent(EVENT_ALERT_ADDED, null)
}

fun trackFirstCityAdded(firebaseAnalytics: FirebaseAnalytics?, name: String, isGps: Boolean) {
    // The add mode is computed before the null check; for example, isGps = true records added_mode
    // = "gps".
    val addMode = if (isGps) ATTR_ADD_MODE_GPS else ATTR_ADD_MODE_MANUAL
    firebaseAnalytics?.let {
        val bundle = Bundle()
        bundle.putString(ATTR_CITY, name)
        bundle.putString(ATTR_ADD_MODE, addMode)
        it.logEvent(EVENT_FIRST_CITY_ADDED, bundle)
    }
}

/**
 * Like trackAlertAdded, this logs a count-specific event and then the generic EVENT_CITY_ADDED,
 * both carrying the city name. Only 2 and 3 have dedicated events; any other count, e.g. 5, logs
 * EVENT_MORE_CITY_ADDED.
 */
fun FirebaseAnalytics?.trackCityAdded(name: String, nbCities: Int) {
    when (nbCities) {
        2 -> {
            this?.let {
                val bundle = Bundle()
                bundle.putString(ATTR_CITY, name)
                it.logEvent(EVENT_SECOND_CITY_ADDED, bundle)
            }
        }
        3 -> {
            this?.let {
                val bundle = Bundle()
                bundle.putString(ATTR_CITY, name)
                it.logEvent(EVENT_THIRD_CITY_ADDED, bundle)
            }
        }
        else -> {
            this?.let {
                val bundle = Bundle()
                bundle.putString(ATTR_CITY, name)
                it.logEvent(EVENT_MORE_CITY_ADDED, bundle)
            }
        }
    }

    // Logged after the count-specific event on every non-null call.
    this?.let {
        val bundle = Bundle()
        bundle.putString(ATTR_CITY, name)
        it.logEvent(EVENT_CITY_ADDED, bundle)
    }
}

/**
 * The city identifier, not a display name, is stored under ATTR_CITY_ID.
 */
fun FirebaseAnalytics?.trackCityForecastNotFound(cityId: String) {
    this?.let {
        val bundle = Bundle()
        bundle.putString(ATTR_CITY_ID, cityId)
        it.logEvent(EVENT_CITY_FORECAST_NOT_FOUND, bundle)
    }
}

/**
 * The pollen name is recorded under ATTR_POLLEN for each detail view.
 */
fun FirebaseAnalytics?.trackViewPollenDetail(name: String) {
    this?.let {
        val bundle = Bundle()
        bundle.putString(ATTR_POLLEN, name)
        it.logEvent(EVENT_VIEW_POLLEN_DETAIL, bundle)
    }
}
