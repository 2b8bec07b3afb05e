/*
 * Checks MyCitiesActivity while a CityForecastActivity is already open. Making another city
 * primary, and deleting a city together with its alert, must update the list, the stored user, the
 * alert table and the forecast pager. The pick helper clicks a row's more button and passes the
 * chosen item straight to onMenuItemClick.
 */
package alerte.pollen.myCities

import alerte.pollen.AppTest
import alerte.pollen.R
import alerte.pollen.UserManager
import alerte.pollen.cityForecast.CityForecastActivity
import alerte.pollen.data.repository.AlertRepository
import alerte.pollen.domain.entities.Alert
import alerte.pollen.domain.entities.City

import android.content.DialogInterface
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/** Opens the menu of the other city at [row] and picks [item] in it. */
fun MyCitiesActivity.pick(row: Int, item: Int) {
    // Rows list only the non-primary cities, so with Paris primary, row 0 is Lyon.
    findViewById<RecyclerView>(R.id.citiesList).findViewHolderForAdapterPosition(row)!!
        .itemView.findViewById<View>(R.id.ctaMore).performClick()
    // RoboMenuItem carries just the item id, which is all onMenuItemClick needs to choose its
    // action.
    onMenuItemClick(RoboMenuItem(item))
}

class MyCitiesTest : AppTest() {

    @Test
    fun aCityMadePrimaryOrDeletedWithItsAlertsAndTheForecastScreenFollows() {
        val marseille = City(id = "103", name = "Marseille", country = "FR")
        listOf(City(id = "101", name = "Paris", country = "FR"), City(id = "102", name = "Lyon", country = "FR"), marseille)
            .forEach { c -> UserManager.addCity(c).test().also { waitFor { it.valueCount() == 1 } } }
        // Marseille's alert must disappear when Marseille is deleted below.
        AlertRepository.addOrUpdateAlert(Alert().apply { city = marseille }).blockingGet()
        // The forecast screen is opened first, so the test can check that it follows changes made
        // from the other screen.
        val forecast = Robolectric.buildActivity(CityForecastActivity::class.java).setup().get()
        val my = Robolectric.buildActivity(MyCitiesActivity::class.java).setup().get()
        val myCity = my.findViewById<TextView>(R.id.myCity)
        assertEquals("Paris", myCity.text)
        // Two rows: Lyon and Marseille, the cities other than Paris.
        waitFor { my.findViewById<RecyclerView>(R.id.citiesList).childCount == 2 }

        // Choosing row 0 makes Lyon primary; Paris moves into the list ahead of Marseille, as the
        // next asserts expect.
        my.pick(0, R.id.ctaChoose)
        waitFor { myCity.text == "Lyon" }
        waitFor { forecast.title == "Lyon (FR)" }
        assertEquals(listOf("Paris", "Marseille"), (my.findViewById<RecyclerView>(R.id.citiesList).adapter as CitiesAdapter).cities.map { it.name })

        // After the swap, row 1 is Marseille; the positive button of the confirmation dialog
        // performs the deletion.
        my.pick(1, R.id.ctaDelete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { my.findViewById<RecyclerView>(R.id.citiesList).adapter!!.itemCount == 1 }
        assertEquals(0L, AlertRepository.countAllAlerts())
        // Lyon is now first in the stored user, followed by Paris.
        assertEquals(listOf("Lyon", "Paris"), UserManager.user!!.cities.map { it.name })
        // The forecast pager drops to two pages, one per remaining city.
        waitFor { forecast.findViewById<ViewPager>(R.id.viewpager).adapter!!.count == 2 }
    }
}
