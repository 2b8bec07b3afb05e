/*
 * Drives the alert edit screen through its views and checks what is saved, which messages appear
 * and which alarms are set. Free limits come from remote config defaults set inside each test.
 * AppTest clears them after each test, so an untouched test allows no free alert. Paris, added to
 * the user's cities, is the only city offered.
 */
package alerte.pollen.alerts

import alerte.pollen.AppTest
import alerte.pollen.R
import alerte.pollen.UserManager
import alerte.pollen.data.repository.AlertRepository
import alerte.pollen.data.repository.UserRepository
import alerte.pollen.domain.entities.City
import alerte.pollen.utils.CONFIG_MAX_FREE_ALERT_UPDATE
import alerte.pollen.utils.CONFIG_NB_FREE_ALERT_WITHOUT_PAYING

import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AlertEditTest : AppTest() {

    /**
     * Paris gets id 101, the id the saved alert's city is checked against.
     */
    private fun addParis() = UserRepository.addCity(City("101", "Paris", "Paris", "48.85", "2.35", "FR")).blockingGet()

    /**
     * Waits for the city spinner's adapter. When editing, it also waits for the threshold bar to
     * show the stored value, the sign that the alert has loaded.
     */
    private fun open(alertId: Int? = null) = Robolectric.buildActivity(AlertEditActivity::class.java,
        Intent().apply { alertId?.let { putExtra(EXTRA_ALERT_ID, it) } }).setup().get().also { a ->
        waitFor { a.findViewById<Spinner>(R.id.listCities).adapter != null && (alertId == null || a.findViewById<SeekBar>(R.id.selectThresoldView).progress > 0) }
    }

    /**
     * Clicks the checkbox of one list row. The row must already be laid out, or the !! throws.
     */
    private fun AlertEditActivity.check(list: Int, position: Int) =
        findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView.findViewById<CheckBox>(R.id.checkboxView).performClick()

    private fun AlertEditActivity.submit() = findViewById<Button>(R.id.submitView).performClick()

    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun addingSavesTheAlertAndSchedulesItsAlarm() {
        // One free alert is allowed, so a user who has none may add one.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf(CONFIG_NB_FREE_ALERT_WITHOUT_PAYING to 1L))
        addParis()
        val activity = open()
        activity.check(R.id.listPollens, 0)
        // Rows 0–6 of the day list are saved as days 1–7, as the assertion below shows.
        for (day in 0..6) activity.check(R.id.listDays, day)
        activity.findViewById<SeekBar>(R.id.selectThresoldView).progress = 4
        // Position 21 of the hour spinner saves hour 21 with minute 0.
        activity.findViewById<Spinner>(R.id.listHours).setSelection(21)
        activity.submit()
        waitFor { activity.isFinishing }
        assertEquals(activity.getString(R.string.success_alert_added), ShadowToast.getTextOfLatestToast())
        val saved = AlertRepository.findAllAlerts().blockingGet().data!!.single()
        assertEquals("101 [ambroisies] [1, 2, 3, 4, 5, 6, 7] 21:0 4 true",
            "${saved.city.id} ${saved.pollens} ${saved.days} ${saved.hour}:${saved.minutes} ${saved.thresold} ${saved.isActive}")
        assertEquals(1, alarms.size)
        // Compared in whole minutes, so seconds in the trigger time do not matter.
        assertEquals(nextMinuteAt(21), alarms[0].triggerAtTime / 60_000)
    }

    @Test
    fun savingWithoutPollenCityOrDayShowsItsMessage() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf(CONFIG_NB_FREE_ALERT_WITHOUT_PAYING to 1L))
        // With no city added yet, the city message comes up. The checks run in the order pollen,
        // city, day.
        var activity = Robolectric.buildActivity(AlertEditActivity::class.java).setup().get()
        activity.submit()
        assertEquals(activity.getString(R.string.alert_create_select_pollen), ShadowToast.getTextOfLatestToast())
        activity.check(R.id.listPollens, 0)
        activity.submit()
        assertEquals(activity.getString(R.string.alert_create_select_city), ShadowToast.getTextOfLatestToast())

        addParis()
        // Drops the in-memory user, so the next screen reads it again, now with Paris.
        UserManager.user = null
        activity = open()
        activity.check(R.id.listPollens, 0)
        activity.submit()
        assertEquals(activity.getString(R.string.alert_create_select_day), ShadowToast.getTextOfLatestToast())
        // None of the refused submits stored an alert.
        assertEquals(0L, AlertRepository.countAllAlerts())
    }

    @Test
    fun freeUserStopsAtTheAlertAndEditLimits() {
        addParis()
        var activity = open()
        // With no free alert allowed, the submit is refused in a dialog before any field is
        // checked, since no pollen was chosen.
        activity.submit()
        assertEquals(activity.getString(R.string.alert_update_not_allowed), dialogMessage())

        // One free edit is allowed.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf(CONFIG_MAX_FREE_ALERT_UPDATE to 1L))
        val id = saveAlert(listOf(1), thresold = 5).id
        activity = open(id)
        activity.findViewById<Spinner>(R.id.listHours).setSelection(9)
        activity.submit()
        waitFor { activity.isFinishing }
        assertEquals(9, alert(id)!!.hour)
        // The edit count is read from storage after the in-memory user is dropped, and shows one
        // edit used.
        UserManager.user = null
        assertEquals(1, UserRepository.getUser().blockingGet().nbAlertUpdate)

        activity = open(id)
        // A second edit would pass the limit of 1, so it is refused.
        activity.submit()
        assertEquals(activity.getString(R.string.alert_update_max_reached), dialogMessage())
    }
}
