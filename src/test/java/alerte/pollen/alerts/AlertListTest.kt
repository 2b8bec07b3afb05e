/*
 * Checks the alert list screen: what it shows and removes for a free user, its empty state, and
 * what its per-alert menu does to stored alerts and to the scheduled alarm. Alerts are stored with
 * saveAlert before the screen opens. pay makes the billing client report the product as owned
 * before the test goes on.
 */
package alerte.pollen.alerts

import alerte.pollen.AppTest
import alerte.pollen.R
import alerte.pollen.SKU_PACK
import alerte.pollen.data.repository.AlertRepository
import alerte.pollen.utils.CONFIG_NB_FREE_ALERT_WITHOUT_PAYING

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

class AlertListTest : AppTest() {

    private fun open() = Robolectric.buildActivity(AlertListActivity::class.java).setup().get()

    private fun AlertListActivity.list() = findViewById<RecyclerView>(R.id.alertList)

    private fun AlertListActivity.text(position: Int, id: Int) =
        list().findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()

    @Test
    fun freeUserListShowsTheOnlyAlertKept() {
        // Of the two stored alerts only the first is kept. Opening the screen removes the other
        // from storage, so the test waits for the count to reach one.
        val kept = saveAlert(listOf(1, 3), hour = 7, thresold = 4)
        saveAlert(listOf(2))
        val activity = open()
        waitFor { activity.list().adapter!!.itemCount > 0 && AlertRepository.countAllAlerts() == 1L }
        assertEquals(listOf(kept.id), AlertRepository.findAllAlerts().blockingGet().data!!.map { it.id })
        assertEquals(1, activity.list().adapter!!.itemCount)
        assertEquals("Alerte ${kept.id} - Paris", activity.text(0, R.id.alertName))
        assertEquals("Pollens: Platane", activity.text(0, R.id.alertPollens))
        // Hour 7 is shown padded, as 07:00.
        assertEquals("Heure: 07:00", activity.text(0, R.id.alertTime))
        assertEquals("Seuil: 4 / 10", activity.text(0, R.id.alertThresold))
    }

    @Test
    fun emptyListExplainsHowToAddOrShowsTheShop() {
        // With the defaults cleared no free alert is allowed, so the empty state points to the
        // shop.
        var activity = open()
        waitFor { activity.findViewById<View>(R.id.noAlertFound).visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.no_alert_found_buy_first), activity.findViewById<TextView>(R.id.noAlertFound).text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.see_shop).visibility)

        // With one free alert allowed, the text explains how to add one and the shop link is
        // hidden.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf(CONFIG_NB_FREE_ALERT_WITHOUT_PAYING to 1L))
        activity = open()
        waitFor { activity.findViewById<View>(R.id.noAlertFound).visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.alert_how_to_add), activity.findViewById<TextView>(R.id.noAlertFound).text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.see_shop).visibility)
    }

    @Test
    fun menuDeactivatesReschedulesAndDeletes() {
        // With the pack owned, both alerts stay listed and can be deleted, unlike in the free-user
        // tests.
        pay(SKU_PACK)
        val morning = saveAlert((1..7).toList(), hour = 8)
        val evening = saveAlert((1..7).toList(), hour = 20)
        val activity = open()
        waitFor { activity.list().adapter!!.itemCount == 2 }

        // Opens the row's menu, and then the menu item is passed in directly.
        activity.list().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ctaMore).performClick()
        activity.onMenuItemClick(RoboMenuItem(R.id.ctaDeactivate))
        // Deactivating the 8 o'clock alert leaves one alarm, the evening alert's at 20:00.
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.success_alert_edited) && alarms.size == 1 }
        assertEquals(false, alert(morning.id)!!.isActive)
        assertEquals(nextMinuteAt(20), alarms[0].triggerAtTime / 60_000)
        // An inactive alert's card is drawn at half opacity.
        waitFor { activity.list().findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.itemAlertCardView)?.alpha == 0.5f }

        activity.list().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ctaMore).performClick()
        // Deletes the deactivated morning alert, which leaves the evening one as the only row.
        activity.onMenuItemClick(RoboMenuItem(R.id.ctaDelete))
        waitFor { activity.list().adapter!!.itemCount == 1 }
        assertNull(alert(morning.id))
        assertEquals(activity.getString(R.string.success_alert_deleted), ShadowToast.getTextOfLatestToast())
        assertEquals(evening.id, alert(evening.id)!!.id)

        // deleting the alert whose alarm is set takes its alarm away
        waitFor { activity.list().findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.itemAlertCardView)?.alpha == 1.0f }
        // The remaining row is the active evening alert, the one whose alarm is set.
        activity.list().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ctaMore).performClick()
        activity.onMenuItemClick(RoboMenuItem(R.id.ctaDelete))
        // Deleting it removes both the stored alert and its alarm.
        waitFor { alert(evening.id) == null && alarms.isEmpty() }
    }

    @Test
    fun freeUserCannotDeleteAnAlert() {
        val only = saveAlert(listOf(1))
        val activity = open()
        waitFor { activity.list().adapter!!.itemCount == 1 }
        activity.list().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ctaMore).performClick()
        // A free user's delete is refused with a toast, and the alert stays stored.
        activity.onMenuItemClick(RoboMenuItem(R.id.ctaDelete))
        assertEquals(activity.getString(R.string.alert_delete_not_allowed), ShadowToast.getTextOfLatestToast())
        assertEquals(only.id, alert(only.id)!!.id)
    }
}
