/*
 * Starts each of the app's screens with an explicit intent, from the calling activity, or from any
 * Context for the shop. The search screen is started for a result under SEARCH_CITY_REQUEST. Two
 * screens get their input as an extra: the pollen name for the description screen and the alert id
 * for the edit screen. Adding an alert uses that same edit activity without the id.
 */
package alerte.pollen.common

import alerte.pollen.alerts.AlertEditActivity
import alerte.pollen.alerts.AlertListActivity
import alerte.pollen.alerts.EXTRA_ALERT_ID
import alerte.pollen.cityForecast.CityForecastActivity
import alerte.pollen.domain.entities.Alert
import alerte.pollen.faq.FaqActivity
import alerte.pollen.myCities.MyCitiesActivity
import alerte.pollen.pollenDescription.EXTRA_POLLEN_NAME
import alerte.pollen.pollenDescription.PollenDescriptionActivity
import alerte.pollen.searchCity.SearchCityActivity
import alerte.pollen.settings.SettingsActivity
import alerte.pollen.shop.ShopActivity
import alerte.pollen.widget.ForecastWidgetsActivity

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Opens the app's screens.
 */
object Navigator {

    /**
     * The request code that the caller's onActivityResult must match to recognise the search
     * result.
     */
    const val SEARCH_CITY_REQUEST = 1

    /** The search screen answers with the city chosen, through onActivityResult. */
    fun navigateToSearchCity(activity: Activity) {
        activity.startActivityForResult(Intent(activity, SearchCityActivity::class.java), SEARCH_CITY_REQUEST)
    }

    fun navigateToCityForecast(activity: Activity) {
        activity.startActivity(Intent(activity, CityForecastActivity::class.java))
    }

    fun navigateToMyCities(activity: Activity) {
        activity.startActivity(Intent(activity, MyCitiesActivity::class.java))
    }

    /**
     * The only method that takes a Context rather than an Activity.
     */
    fun navigateToShop(context: Context) {
        context.startActivity(Intent(context, ShopActivity::class.java))
    }

    fun navigateToAlertList(activity: Activity) {
        activity.startActivity(Intent(activity, AlertListActivity::class.java))
    }

    fun navigateToSettings(activity: Activity) {
        activity.startActivity(Intent(activity, SettingsActivity::class.java))
    }

    fun navigateToFaq(activity: Activity) {
        activity.startActivity(Intent(activity, FaqActivity::class.java))
    }

    fun navigateToForecastWidgets(activity: Activity) {
        activity.startActivity(Intent(activity, ForecastWidgetsActivity::class.java))
    }

    fun navigateToPollenDescription(activity: Activity, pollenName: String) {
        // The description screen needs the name under EXTRA_POLLEN_NAME.
        activity.startActivity(Intent(activity, PollenDescriptionActivity::class.java).putExtra(EXTRA_POLLEN_NAME, pollenName))
    }

    /**
     * Opens the same screen as editing. Leaving out EXTRA_ALERT_ID makes it create a new alert.
     */
    fun navigateToAddAlert(activity: Activity) {
        activity.startActivity(Intent(activity, AlertEditActivity::class.java))
    }

    fun navigateToEditAlert(activity: Activity, alert: Alert) {
        // Only the alert's id goes into the intent, not the alert itself.
        activity.startActivity(Intent(activity, AlertEditActivity::class.java).putExtra(EXTRA_ALERT_ID, alert.id))
    }
}
