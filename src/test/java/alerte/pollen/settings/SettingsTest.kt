/*
 * Tests SettingsActivity and its effect on other screens. It covers the stored theme and night
 * mode, and sensitive pollens and the weather block as shown on the forecast. It also covers the
 * store links and the hidden request for the free version. Screens are built with Robolectric
 * controllers, and idle runs pending main-looper work so that recreations and writes finish before
 * the asserts. Night mode is static in AppCompatDelegate, which is why it is reset after each test
 * and tracked delegates are cleared before each one.
 */
package alerte.pollen.settings

import alerte.pollen.App
import alerte.pollen.AppTest
import alerte.pollen.PREF_CHECK_FREE_VERSION
import alerte.pollen.R
import alerte.pollen.UserManager
import alerte.pollen.billing.BillingViewModel
import alerte.pollen.cityForecast.CityForecastActivity
import alerte.pollen.domain.entities.City
import alerte.pollen.shop.ShopActivity
import alerte.pollen.utils.CONFIG_LAST_VERSION_KEY
import alerte.pollen.utils.getPref
import alerte.pollen.utils.isFreeVersion

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.util.TypedValue
import android.view.View
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate

import com.google.android.material.navigation.NavigationView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SettingsTest : AppTest() {

    /**
     * Screens left open by earlier tests would be recreated on a night mode change, and select
     * their own mode again.
     */
    @Before
    fun forgetScreensOfEarlierTests() =
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates")
            .apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()

    /**
     * The default night mode is static and would otherwise carry over into the next test.
     */
    @After
    fun dayMode() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    /**
     * A null intent gives a plain launch; the forecast test passes the intent that its menu
     * started.
     */
    private fun openSettings(intent: Intent? = null) =
        Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()

    /**
     * Runs every task queued on the main looper, including recreations triggered by a theme or
     * mode change.
     */
    private fun idle() = shadowOf(App.instance!!.mainLooper).idle()

    /**
     * Resolves colorPrimary through the activity's current theme; data then holds the colour
     * value, which can be compared with the colour resource.
     */
    private fun Activity.primaryColor() =
        TypedValue().also { theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, it, true) }.data

    @Test
    fun aThemeIsStoredAndEveryScreenRecreatesInIt() {
        // The shop is opened first so the test can check that a screen already open also picks up
        // the theme.
        val shop = Robolectric.buildActivity(ShopActivity::class.java).setup()
        val settings = openSettings()
        settings.get().findViewById<View>(R.id.buttonThemeMint).performClick()
        idle()
        // The stored preference is the theme's style resource id.
        assertEquals(R.style.AppTheme_Mint, settings.get().getPref().getInt(PREF_APP_THEME, 0))
        val mint = settings.get().getColor(R.color.mintColorPrimary)
        assertEquals(mint, settings.get().primaryColor())
        // Pausing and resuming the shop is enough for it to recreate in the new theme.
        shop.pause().resume()
        idle()
        assertEquals(mint, shop.get().primaryColor())
    }

    @Test
    fun nightModeIsStoredAndApplied() {
        val settings = openSettings()
        // Position 1 of the list is stored as 1 and applied as MODE_NIGHT_YES.
        settings.get().findViewById<Spinner>(R.id.nightModeList).setSelection(1)
        idle()
        assertEquals(1, settings.get().getPref().getInt(PREF_NIGHT_MODE, 0))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        val uiMode = settings.get().resources.configuration.uiMode
        // The mask keeps only the night bits of uiMode.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, uiMode and Configuration.UI_MODE_NIGHT_MASK)
    }

    @Test
    fun sensitivePollensAndTheWeatherBlockChangeTheForecastScreen() {
        UserManager.addCity(City("101", "Paris", country = "FR")).subscribe()
        waitFor { UserManager.user != null }
        val forecast = Robolectric.buildActivity(CityForecastActivity::class.java).setup()
        fun shown(id: Int) = forecast.get().findViewById<View>(id)
        // Before any settings change, the forecast's first pollen is Platane.
        waitFor { (shown(R.id.pollen_name) as? TextView)?.text == "Platane" }

        forecast.get().findViewById<NavigationView>(R.id.navigationView).menu
            .performIdentifierAction(R.id.menuOptionSettings, 0)
        // Settings is opened from the intent the navigation menu started, as a user would reach
        // it.
        val settings = openSettings(shadowOf(forecast.get()).nextStartedActivity).get()
        settings.findViewById<View>(R.id.switchDisplayWeather).performClick()
        settings.findViewById<View>(R.id.btn_modify_pollens).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 3 of the pollen dialog is checked; the stored value then reads ",bouleau", so this
        // item is Bouleau.
        shadowOf(dialog.listView).performItemClick(3)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(",bouleau", settings.getPref().getString(PREF_SENSITIVES_POLLEN_VALUES, null))

        forecast.pause().resume()
        waitFor { (shown(R.id.pollen_name) as? TextView)?.text == "Bouleau" }
        // The weather switch was clicked, so the weather block is hidden after the forecast
        // resumes.
        assertEquals(View.INVISIBLE, shown(R.id.weatherData).visibility)
    }

    @Test
    fun rateAndUpdateOpenTheStorePageUpdateOnlyWhenANewerVersionIsAnnounced() {
        val settings = openSettings().get()
        // Without an announced newer version, the update block is gone.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.updateVersionContainer).visibility)
        settings.findViewById<View>(R.id.ctaRate).performClick()
        val store = "market://details?id=${settings.packageName}"
        assertEquals(store, shadowOf(settings).nextStartedActivity.dataString)

        // Once this version is announced, the update button is expected to open the same store
        // page as rate.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf(CONFIG_LAST_VERSION_KEY to 10700L))
        val updatable = openSettings().get()
        updatable.findViewById<View>(R.id.ctaUpdate).performClick()
        assertEquals(store, shadowOf(updatable).nextStartedActivity.dataString)
    }

    @Test
    fun sevenTapsOnAboutAskForTheFreeVersionByEmailAndItStaysOff() {
        val settings = openSettings().get()
        // Six taps start nothing; the seventh opens the email.
        repeat(6) { settings.findViewById<View>(R.id.settings_about).performClick() }
        assertNull(shadowOf(settings).nextStartedActivity)
        settings.findViewById<View>(R.id.settings_about).performClick()
        val email = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, email.action)
        // The email body carries the device code, so the request can be matched to the device.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Code:${App.deviceUniqueCode}"))
        assertTrue(settings.getPref().getBoolean(PREF_CHECK_FREE_VERSION, false))
        // Only the check flag is stored; the free version and unlimited cities stay off.
        assertFalse(isFreeVersion() || BillingViewModel().canAddUnlimitedCities())
    }
}
