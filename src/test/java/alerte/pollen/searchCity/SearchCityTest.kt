/*
 * Exercises SearchCityActivity. It is opened on its own or from the launcher through an
 * activity-for-result intent, and the chosen city's result is handed back. Typing sets the search
 * text, and the pick helper waits for the wanted first result before clicking it. The tests check
 * three things: the country filter and the hand-back to the launcher, refusals for duplicates or
 * past the free city limit, and that a search runs once after the screen has been stopped and
 * restarted.
 */
package alerte.pollen.searchCity

import alerte.pollen.AppTest
import alerte.pollen.R
import alerte.pollen.UserManager
import alerte.pollen.cityForecast.CityForecastActivity
import alerte.pollen.domain.entities.City
import alerte.pollen.locateMyCity.LocateMyCityActivity

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SearchCityTest : AppTest() {

    private fun RecyclerView.clickRow(position: Int) {
        // Rows exist only once results have arrived and the list has laid them out, so the view
        // holder is awaited before the click.
        waitFor { findViewHolderForAdapterPosition(position) != null }
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** Types the query and picks the first city found, once it is the one named. */
    private fun SearchCityActivity.pick(query: String, name: String) {
        findViewById<EditText>(R.id.search).setText(query)
        val results = findViewById<RecyclerView>(R.id.searchResults)
        // Results arrive asynchronously and an earlier list may still be shown, so the click waits
        // until the first result has the expected name.
        waitFor { (results.adapter as SearchCityAdapter).cities.firstOrNull()?.name == name }
        results.clickRow(0)
    }

    @Test
    fun cityFoundInTheChosenCountryIsAddedByTheLauncher() {
        val launcher = Robolectric.buildActivity(LocateMyCityActivity::class.java).setup().get()
        waitFor { launcher.findViewById<View>(R.id.ctaSearchCity).visibility == View.VISIBLE }
        launcher.findViewById<View>(R.id.ctaSearchCity).performClick()
        // The intent captured here is the launcher's own request; building the search screen from
        // it reproduces the real launch.
        val request = shadowOf(launcher).nextStartedActivityForResult
        val search = Robolectric.buildActivity(SearchCityActivity::class.java, request.intent).setup().get()
        search.findViewById<View>(R.id.country).performClick()
        // Row 1 of the country list is expected to be Belgium, as the next assert checks.
        search.findViewById<RecyclerView>(R.id.country_list).clickRow(1)
        assertEquals(search.getString(R.string.country_belgium), search.findViewById<TextView>(R.id.country).text)
        search.pick("li", "Liège")
        // With Belgium chosen, "li" yields a single city.
        assertEquals(1, (search.findViewById<RecyclerView>(R.id.searchResults).adapter as SearchCityAdapter).itemCount)
        assertEquals(Activity.RESULT_OK, shadowOf(search).resultCode)
        // The search result is fed back to the launcher, which is expected to store the city and
        // forward to the forecast.
        shadowOf(launcher).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).resultIntent)
        waitFor { launcher.isFinishing }
        assertEquals(CityForecastActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
        assertEquals("202", UserManager.user!!.cities[0].id)
    }

    @Test
    fun cityAlreadyAddedAndSecondCityWithoutThePaidOptionAreRefused() {
        // Paris is already stored, so picking it again is refused with a toast.
        UserManager.addCity(City("101", "Paris", country = "FR")).await()
        val search = Robolectric.buildActivity(SearchCityActivity::class.java).setup().get()
        search.pick("pa", "Paris")
        assertEquals(search.getString(R.string.city_already_added), ShadowToast.getTextOfLatestToast())
        // A second, different city goes over the limit without the paid option, so a dialog
        // explains this and the screen stays open.
        search.pick("ly", "Lyon")
        assertEquals(search.getString(R.string.cities_add_max_reached),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertFalse(search.isFinishing)
    }

    @Test
    fun searchAfterTheScreenCameBackRunsOnce() {
        // The controller goes through pause, stop, restart, start and resume, as when the screen
        // comes back to the foreground.
        val controller = Robolectric.buildActivity(SearchCityActivity::class.java).setup().pause().stop().restart().start().resume()
        val answers = mutableListOf<String?>()
        (SearchCityActivity::class.java.getDeclaredField("autocompleteListener").apply { isAccessible = true }
            .get(controller.get()) as AutocompleteListener).observeForever { answers += it?.search }
        controller.get().pick("ly", "Lyon")
        // A single "ly" proves that the query ran once, even though the screen went through a
        // second start.
        assertEquals(listOf("ly"), answers)
    }
}
