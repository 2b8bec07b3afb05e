/*
 * Sends the alarm broadcast for stored alerts. It then checks, through Robolectric's notification
 * manager, whether a notification is posted, what it holds, and that a next alarm is set.
 */
package alerte.pollen.alarm

import alerte.pollen.AppTest
import alerte.pollen.MyAlarmManager
import alerte.pollen.R
import alerte.pollen.alerts.EXTRA_ALERT_ID
import alerte.pollen.alerts.alarms
import alerte.pollen.alerts.saveAlert
import alerte.pollen.cityForecast.CityForecastActivity

import android.app.NotificationManager
import android.content.Context
import android.content.Intent

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class AlarmReceiverTest : AppTest() {

    private val context get() = RuntimeEnvironment.getApplication()

    private val notifications get() =
        shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    private fun fire(alertId: Int) {
        // Clearing the alarms first lets a new alarm serve as the sign that the receiver has
        // finished. Notify runs before scheduling, so any notification is already posted by then.
        MyAlarmManager(context).cancelAllAlarms().blockingGet()
        context.sendBroadcast(Intent(context, AlarmReceiver::class.java).putExtra(EXTRA_ALERT_ID, alertId))
        waitFor { alarms.isNotEmpty() }
    }

    /** Paris's platane is at 7 today on the stand-in server, its highest chosen pollen. */
    @Test
    fun firedAlarmNotifiesOnlyWhenThresholdIsReachedAndSchedulesTheNext() {
        // The threshold is one above the level, so nothing is posted.
        fire(saveAlert((1..7).toList(), thresold = 8, pollens = listOf("platane", "chene")).id)
        assertEquals(0, notifications.size)

        // A threshold equal to the level counts as reached. The first alarm posted nothing, so
        // this notification is the only one.
        fire(saveAlert((1..7).toList(), thresold = 7, pollens = listOf("platane", "chene")).id)
        assertEquals(1, notifications.size)
        val notification = notifications[0]
        assertEquals("Pollen Paris", notification.extras.getString("android.title"))
        assertEquals(CityForecastActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertEquals(context.getString(R.string.send_to), notification.actions[0].title)
        // The first action sends the forecast through a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(notification.actions[0].actionIntent).savedIntent.action)
    }
}
