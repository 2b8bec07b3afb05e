/*
 * Checks that the locate screen, opened for a user with no data, shows both its search and locate
 * buttons.
 */
package alerte.pollen

import alerte.pollen.locateMyCity.LocateMyCityActivity

import android.view.View
import android.widget.Button

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class LaunchTest : AppTest() {

    @Test
    fun newUserLandsOnLocateScreenWithItsTwoButtons() {
        val activity = Robolectric.buildActivity(LocateMyCityActivity::class.java).setup().get()
        // Waits until the search button becomes visible, and only then checks the locate button.
        waitFor { activity.findViewById<View>(R.id.ctaSearchCity).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.ctaLocate).visibility)
    }
}
