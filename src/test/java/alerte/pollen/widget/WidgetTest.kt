/*
 * Tests the home screen widgets through Robolectric's AppWidgetManager shadow. It covers
 * configuring a small widget, server updates and removal of a large one, the "my widgets" list
 * with its style dialog, and the empty list when unpaid or paid. The widget city is stored in
 * default SharedPreferences under keys built from the widget size and the widget id, and the style
 * under a style key. Widgets are drawn into views read back with getViewFor. Helpers seed a city,
 * place widgets and run the configure screen up to its submit click.
 */
package alerte.pollen.widget

import alerte.pollen.AppTest
import alerte.pollen.R
import alerte.pollen.SKU_WIDGETS
import alerte.pollen.UserManager
import alerte.pollen.cityForecast.INTENT_KEY_FORECAST_CITY_ID
import alerte.pollen.domain.entities.City

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView


import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class WidgetTest : AppTest() {

    /**
     * Getters re-read the application on each use, so they stay valid for every test.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val manager get() = shadowOf(AppWidgetManager.getInstance(context))
    private val prefs get() = android.preference.PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * The id can be changed; "999" is the city whose forecast fails in one test.
     */
    private fun addCity(id: String = "101") {
        UserManager.addCity(City(id, "Paris", "Paris", "48.85", "2.35", "FR")).await()
    }

    /**
     * The provider is registered as installed before the widget is created, so the "my widgets"
     * screen can find it; tests that only need a widget id skip this.
     */
    private fun placed(provider: Class<out AppWidgetProvider>, layout: Int): Int {
        manager.addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = ComponentName(context, provider) })
        return manager.createWidget(provider, layout)
    }

    /**
     * Reads a text view from the widget's currently drawn views, so it reflects the latest update.
     */
    private fun text(widgetId: Int, id: Int) = manager.getViewFor(widgetId).findViewById<TextView>(id)

    /**
     * Passes the widget id as the configure extra, waits until the city spinner has an adapter
     * (cities loaded), then submits; callers check the result on the returned activity.
     */
    private fun configure(widgetId: Int) = Robolectric.buildActivity(ConfigureSmallWidgetActivity::class.java,
        Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get().also { a ->
        waitFor { a.findViewById<Spinner>(R.id.widgetCitiesList).adapter != null }
        a.findViewById<Button>(R.id.widgetConfigureSubmit).performClick()
    }

    @Test
    fun configuringSmallWidgetStoresCityDrawsItAndReturnsOk() {
        addCity()
        pay(SKU_WIDGETS)
        val id = manager.createWidget(ProviderWidgetSmall::class.java, R.layout.widget_small)
        val activity = configure(id)
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result intent echoes the widget id, which the launcher needs to place the widget.
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertEquals("101", prefs.getString("AP_WIDGET_FORECAST_SMALL_$id", ""))
        assertEquals("Paris", text(id, R.id.widgetSmallCityName).text.toString())
        // The level and risk texts come from the forecast fetched for city "101".
        assertEquals("Niveau 7/10", text(id, R.id.widgetSmallPollenLevel).text.toString())
        assertEquals("Risque élevé", text(id, R.id.widgetSmallPollenRisk).text.toString())
    }

    @Test
    fun configureRefusesWithoutCityOrWhenUnpaidAndStoresNothing() {
        val id = manager.createWidget(ProviderWidgetSmall::class.java, R.layout.widget_small)
        Robolectric.buildActivity(ConfigureSmallWidgetActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup()
        // Without any stored city, the screen only shows the no-city toast.
        waitFor { ShadowToast.getTextOfLatestToast() == context.getString(R.string.no_city_found) }

        addCity()
        // With a city but without the widgets purchase, submit opens a dialog pointing to the
        // shop.
        val activity = configure(id)
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("boutique"))
        assertFalse(activity.isFinishing)
        // A refused submit stores no city key for the widget.
        assertFalse(prefs.contains("AP_WIDGET_FORECAST_SMALL_$id"))
    }

    @Test
    fun failedForecastKeepsScreenOpenWithErrorAndSubmitEnabled() {
        addCity("999")
        pay(SKU_WIDGETS)
        val activity = configure(manager.createWidget(ProviderWidgetSmall::class.java, R.layout.widget_small))
        // A failing forecast shows the internet error; submit is enabled again so the user can
        // retry.
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.error_internet) }
        assertTrue(activity.findViewById<Button>(R.id.widgetConfigureSubmit).isEnabled)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun largeWidgetUpdatesFromServerOpensItsCityAndForgetsItOnRemoval() {
        val id = manager.createWidget(ProviderWidgetLarge::class.java, R.layout.widget_large)
        // The city "102" is stored directly, as if the widget had already been configured.
        prefs.edit().putString("AP_WIDGET_FORECAST_LARGE_$id", "102").commit()
        // Sending ACTION_APPWIDGET_UPDATE to the provider's onReceive starts the server fetch for
        // the listed ids.
        manager.getAppWidgetProviderFor(id).onReceive(context,
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        waitFor { text(id, R.id.widgetLargeCityName).text.toString() == "Lyon" }
        assertEquals("Niveau 7/10", text(id, R.id.widgetLargePollenLevel).text.toString())
        // The large widget shows its fifth pollen row once data has arrived.
        assertEquals(View.VISIBLE, manager.getViewFor(id).findViewById<View>(R.id.fifthPollenContainer).visibility)
        assertTrue(text(id, R.id.widgetLargeUpdateTime).text.startsWith("Mis à jour"))
        manager.getViewFor(id).findViewById<View>(R.id.widgetLargeRootView).performClick()
        val opened = shadowOf(context).nextStartedActivity
        // Tapping the widget opens the forecast of the widget's own city.
        assertEquals("102", opened.getStringExtra(INTENT_KEY_FORECAST_CITY_ID))
        // ACTION_APPWIDGET_DELETED makes the provider forget the widget's city key.
        manager.getAppWidgetProviderFor(id).onReceive(context,
            Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        assertFalse(prefs.contains("AP_WIDGET_FORECAST_LARGE_$id"))
    }

    @Test
    fun myWidgetsListsPlacedWidgetsAndStyleIsAppliedAtOnce() {
        addCity()
        val id = placed(ProviderWidgetSmall::class.java, R.layout.widget_small)
        prefs.edit().putString("AP_WIDGET_FORECAST_SMALL_$id", "101").commit()
        placed(ProviderWidgetLarge::class.java, R.layout.widget_large) // no city stored: not listed
        val activity = Robolectric.buildActivity(ForecastWidgetsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.widgetList)
        waitFor { list.childCount == 1 }
        val row = list.getChildAt(0)
        // The row shows the stored city's name and the widget size.
        assertEquals("Widget - Paris", row.findViewById<TextView>(R.id.widgetCity).text.toString())
        assertEquals("Taille: Petit", row.findViewById<TextView>(R.id.widgetSize).text.toString())

        // Clicking the row opens the style dialog, which is awaited through its submit button.
        row.performClick()
        waitFor { activity.findViewById<View?>(R.id.widgetStyleSubmit) != null }
        activity.findViewById<Spinner>(R.id.widgetColorList).setSelection(1)
        activity.findViewById<Spinner>(R.id.widgetSizeList).setSelection(2)
        activity.findViewById<SwitchCompat>(R.id.switchCityNameVisible).isChecked = false
        // Runs the spinners' selection callbacks before submit reads the chosen values.
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<Button>(R.id.widgetStyleSubmit).performClick()
        val style = WidgetStyle.fromJson(prefs.getString("AP_WIDGET_FORECAST_STYLE_$id", "")!!)
        // The style holds city name hidden, size LARGE from position 2, and black as the colour
        // from position 1.
        assertEquals(WidgetStyle(false, true, TextSize.LARGE, null, R.color.colorBlack), style)
        // The widget is redrawn at once without its city name and with black text.
        waitFor { text(id, R.id.widgetSmallCityName).visibility == View.GONE }
        assertEquals(context.getColor(R.color.colorBlack), text(id, R.id.widgetSmallPollenRisk).currentTextColor)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.dialogContent).visibility)
        row.performClick()
        waitFor { activity.findViewById<View?>(R.id.widgetStyleSubmit) != null }
        // Reopening the dialog restores the stored choices.
        assertFalse(activity.findViewById<SwitchCompat>(R.id.switchCityNameVisible).isChecked)
        assertEquals(2, activity.findViewById<Spinner>(R.id.widgetSizeList).selectedItemPosition)
    }

    @Test
    fun myWidgetsWithoutWidgetsShowsShopWhenUnpaidAndHowToWhenPaid() {
        val unpaid = Robolectric.buildActivity(ForecastWidgetsActivity::class.java).setup().get()
        // With no widgets and no purchase, the shop link is shown.
        assertEquals(View.VISIBLE, unpaid.findViewById<View>(R.id.see_shop).visibility)
        pay(SKU_WIDGETS)
        val paid = Robolectric.buildActivity(ForecastWidgetsActivity::class.java).setup().get()
        // Once paid, the empty list explains how to add a widget and hides the shop link.
        assertEquals(context.getString(R.string.widget_how_to_add), paid.findViewById<TextView>(R.id.noWidgetFound).text.toString())
        assertEquals(View.GONE, paid.findViewById<View>(R.id.see_shop).visibility)
    }
}
