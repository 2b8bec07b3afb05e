/*
 * Drives the launch screen, LocateMyCityActivity, through Robolectric under different remote
 * config defaults, stored preferences, stored users and bound widgets. It then checks what each
 * startup leaves behind: dialogs, the next started activity, the startup counter, migrated alerts
 * and alarms, cleaned widget keys and SQLite rows. Each test arranges state through UserManager,
 * AlertRepository, setPref or FirebaseRemoteConfig, calls launch, and waits on a visible outcome
 * before asserting. The helpers give every test one way to seed stored cities. They also give one
 * way to tell that startup stopped on this screen rather than forwarding to the forecast.
 */
package alerte.pollen.locateMyCity

import alerte.pollen.AppTest
import alerte.pollen.PREF_IS_SQLITE_MIGRATION_NEEDED
import alerte.pollen.PREF_MIGRATION_1
import alerte.pollen.PREF_MIGRATION_2
import alerte.pollen.R
import alerte.pollen.UserManager
import alerte.pollen.alert_legacy.PREF_USER_POLLEN_SELECTED_IDS
import alerte.pollen.alert_legacy.dailyForecastNotification.PREF_FIRST_REPORT_THRESHOLD
import alerte.pollen.alert_legacy.dailyForecastNotification.PREF_HOUR_OF_FIRST_REPORT
import alerte.pollen.alert_legacy.dailyForecastNotification.PREF_IS_SCHEDULED_FIRST_REPORT
import alerte.pollen.cityForecast.CityForecastActivity
import alerte.pollen.data.repository.AlertRepository
import alerte.pollen.data.sqlite.SqliteDatabaseHelper
import alerte.pollen.domain.entities.Alert
import alerte.pollen.domain.entities.City
import alerte.pollen.domain.entities.User
import alerte.pollen.domain.interactor.alerts.AddOrUpdateAlertInteractor
import alerte.pollen.utils.CONFIG_NICE_TO_HAVE_VERSION_KEY
import alerte.pollen.utils.CONFIG_UNDER_MAINTENANCE
import alerte.pollen.utils.getPref
import alerte.pollen.utils.setPref
import alerte.pollen.widget.ProviderWidgetLarge
import alerte.pollen.widget.ProviderWidgetSmall

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.view.View
import android.widget.TextView

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class StartupTest : AppTest() {

    /**
     * The Robolectric application, used below for preferences, the SQLite helper, the widget
     * manager and the alarm service.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The ids "101" and "601" are the values later compared against stored alerts and widget keys;
     * Madrid's "ES" country is what the Spanish removal test relies on.
     */
    private val paris = City("101", "Paris", country = "FR")
    private val madrid = City("601", "Madrid", country = "ES")

    /**
     * setup() takes a new activity through create, start and resume, so every call reads whatever
     * state the test has stored up to that point.
     */
    private fun launch() = Robolectric.buildActivity(LocateMyCityActivity::class.java).setup().get()

    /**
     * A visible search button is the sign that startup ended on this screen instead of forwarding
     * to the forecast or being blocked.
     */
    private fun LocateMyCityActivity.showsButtons() =
        findViewById<View>(R.id.ctaSearchCity).visibility == View.VISIBLE

    /** Stores a user with these cities, as a previous run left it (nothing cached in memory). */
    private fun userWith(vararg cities: City) {
        // Each addCity is awaited before the next, so cities are stored in the order given; the
        // legacy test relies on the first one (Paris) being taken as the user's city.
        cities.forEach { UserManager.addCity(it).await() }
        UserManager.user = null
    }

    @Test
    fun maintenanceBlocksStartup() {
        // With the maintenance flag on, startup is expected to show a dialog and go no further.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf(CONFIG_UNDER_MAINTENANCE to true))
        val activity = launch()
        waitFor { true }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(activity.showsButtons())
        // The startup counter key is absent, so a blocked startup is never counted.
        assertFalse(getPref(app).contains(PREF_NB_APP_STARTUP))
    }

    @Test
    fun dismissedSoftUpdateInvitationContinuesStartup() {
        // This nice-to-have version makes the soft update invitation appear, and the buttons stay
        // hidden until it is dismissed.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf(CONFIG_NICE_TO_HAVE_VERSION_KEY to 99999))
        val activity = launch()
        assertFalse(activity.showsButtons())
        ShadowDialog.getLatestDialog().dismiss()
        waitFor { activity.showsButtons() }
    }

    @Test
    fun firstVersionCitiesAreRemovedOnceThenAUserWithACityLandsOnTheForecast() {
        // No migration flag is set here, so the first launch is expected to remove the stored city
        // and stop on this screen.
        userWith(paris)
        val first = launch()
        waitFor { first.showsButtons() }
        // The city is stored again after the first launch. The second launch forwards to the
        // forecast, which shows that the removal ran only once.
        userWith(paris)
        val second = launch()
        waitFor { second.isFinishing }
        assertEquals(CityForecastActivity::class.java.name, shadowOf(second).nextStartedActivity.component!!.className)
        // Two launches in this test give a counter of 2.
        assertEquals(2, getPref(app).getInt(PREF_NB_APP_STARTUP, 0))
    }

    @Test
    fun legacyMorningReportBecomesAnAlertOfTheFirstCityAndIsScheduled() {
        userWith(paris, madrid)
        // PREF_MIGRATION_1 is set, so only the legacy morning report migration is left to run; the
        // other keys describe that report as an earlier run stored it.
        setPref(app) {
            it.putBoolean(PREF_MIGRATION_1, true).putBoolean(PREF_IS_SCHEDULED_FIRST_REPORT, true)
                .putString(PREF_USER_POLLEN_SELECTED_IDS, "0, 8, 18").putInt(PREF_FIRST_REPORT_THRESHOLD, 2)
                .putInt(PREF_HOUR_OF_FIRST_REPORT, 7)
        }
        val activity = launch()
        waitFor { activity.isFinishing }
        // The migrated alert is the only alert stored, and the test expects it to get id 1.
        val alert = AlertRepository.findAlert(1).blockingGet().data!!
        assertEquals("101", alert.city.id)
        assertEquals(listOf("ambroisies", "graminees", "cypres"), alert.pollens.toList())
        // Threshold 2 and hour 7 come from the stored preferences. The test expects seven days,
        // minute 0 and an active alert; the pollens are expected as the names of the three stored
        // ids, in the same order.
        assertEquals(listOf(2, 7, 7, 0, true), listOf(alert.thresold, alert.days.size, alert.hour, alert.minutes, alert.isActive))
        assertTrue(getPref(app).getBoolean(PREF_MIGRATION_2, false))
        // The legacy scheduling key is removed once its alert exists, and PREF_MIGRATION_2 marks
        // the step as done.
        assertFalse(getPref(app).contains(PREF_IS_SCHEDULED_FIRST_REPORT))
        // A pending alarm shows that the new alert was scheduled, not only stored.
        assertNotNull(shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).peekNextScheduledAlarm())
    }

    @Test
    fun spanishCitiesTheirAlertsAndWidgetSettingsAreRemovedAndTheUserIsTold() {
        userWith(madrid)
        // Madrid gets an alert, so the test can check that alerts of removed cities go too.
        AddOrUpdateAlertInteractor(AlertRepository).setAlert(Alert().apply { city = madrid }).buildUseCase().await()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        listOf(ProviderWidgetLarge::class.java, ProviderWidgetSmall::class.java).forEachIndexed { i, provider ->
            val info = AppWidgetProviderInfo().apply { this.provider = ComponentName(app, provider) }
            widgets.addInstalledProvider(info)
            // 7 + i binds the large widget as id 7 and the small one as id 8, matching the
            // preference keys stored below.
            widgets.addBoundWidget(7 + i, info)
        }
        setPref(app) {
            // The large widget points at Madrid ("601") and the small one at Paris ("101"); only
            // the first should be forgotten.
            it.putBoolean(PREF_MIGRATION_1, true).putString("AP_WIDGET_FORECAST_LARGE_7", "601")
                .putString("AP_WIDGET_FORECAST_SMALL_8", "101")
        }
        val activity = launch()
        waitFor { activity.showsButtons() }
        // The dialog text reports the count of removed cities: one here, Madrid.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.contains("remove 1 of your cities"))
        assertTrue(AlertRepository.findAllAlerts().blockingGet().data!!.isEmpty())
        assertFalse(getPref(app).contains("AP_WIDGET_FORECAST_LARGE_7"))
        assertEquals("101", getPref(app).getString("AP_WIDGET_FORECAST_SMALL_8", ""))
    }

    @Test
    fun aChangeOfTheUserIsCopiedIntoSqliteAtTheNextStartup() {
        // The user and an alert are changed through the current storage while a SQLite copy is
        // still pending.
        UserManager.updateUser(User().apply { cities.add(paris) }).await()
        AddOrUpdateAlertInteractor(AlertRepository).setAlert(Alert().apply { city = paris }).buildUseCase().await()
        setPref(app) { it.putBoolean(PREF_MIGRATION_1, true) }
        launch()
        // The startup work is done once PREF_IS_SQLITE_MIGRATION_NEEDED has been removed.
        waitFor { !getPref(app).contains(PREF_IS_SQLITE_MIGRATION_NEEDED) }
        val db = SqliteDatabaseHelper(app).readableDatabase
        listOf("Cities", "Alerts", "Users").forEach {
            // Each table must hold exactly one row: one city, one alert, one user. The table name
            // is the assertion message, so a failure names the table; use closes each cursor.
            db.rawQuery("SELECT count(*) FROM $it", null).use { c -> c.moveToFirst(); assertEquals(it, 1, c.getInt(0)) }
        }
    }
}
