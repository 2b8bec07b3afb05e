/*
 * Covers the locate flow of LocateMyCityActivity: permission, location settings, reverse geocoding
 * through FetchAddressIntentService, confirmation and adding the city found. GeocoderWithAddress
 * replaces the platform Geocoder, so each test chooses the address returned. locateAt sets that
 * address, grants the permission, gives a last known position, taps the button and runs the
 * service's onHandleIntent directly. Dialogs are then read or confirmed through ShadowDialog.
 */
package alerte.pollen.locateMyCity

import alerte.pollen.AppTest
import alerte.pollen.R
import alerte.pollen.UserManager
import alerte.pollen.cityForecast.CityForecastActivity
import alerte.pollen.custom.views.LoadingButton
import alerte.pollen.locationService.FetchAddressIntentService
import alerte.pollen.locationService.PERMISSIONS_REQUEST_CODE

import android.Manifest
import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import java.util.Locale

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog

/**
 * Registers the shadow Geocoder for every test in this class.
 */
@Config(shadows = [LocateMeTest.GeocoderWithAddress::class])
class LocateMeTest : AppTest() {

    /** The platform Geocoder, answering the address a test sets. */
    @Implements(Geocoder::class)
    class GeocoderWithAddress {
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, max: Int): List<Address> = addresses

        companion object {
            /**
             * Static, so it carries over between tests; locateAt sets it again before each use.
             */
            var addresses = listOf<Address>()
            @JvmStatic @Implementation
            fun isPresent() = true
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built on first use, so a test can change permissions or providers before the activity
     * starts; later uses in the same test get the same activity.
     */
    private val activity by lazy { Robolectric.buildActivity(LocateMyCityActivity::class.java).setup().get() }
    /**
     * Looked up again from the current activity on each access.
     */
    private val ctaLocate get() = activity.findViewById<View>(R.id.ctaLocate)

    private fun clickLocate() {
        // The button may not be visible yet when the activity starts, and a click before that
        // would do nothing.
        waitFor { ctaLocate.visibility == View.VISIBLE }
        ctaLocate.performClick()
    }

    /** Locates the device in Brussels (not the default country); the started service runs on the
     *  main thread, where the platform delivers its answer. */
    private fun locateAt(postalCode: String?) {
        GeocoderWithAddress.addresses = listOf(Address(Locale.FRENCH).apply {
            locality = "Bruxelles"; this.postalCode = postalCode; countryCode = "BE"
        })
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A bare Location at default coordinates is enough, since the shadow Geocoder does not
        // read them.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER))
        clickLocate()
        waitFor { shadowOf(app).peekNextStartedService() != null }
        // The button shows loading while the address is fetched.
        assertTrue((ctaLocate as LoadingButton).isLoading)
        val service = Robolectric.buildService(FetchAddressIntentService::class.java).create().get()
        // onHandleIntent is protected, so reflection calls it with the intent the activity
        // started, and it runs on the test thread rather than a worker.
        IntentService::class.java.getDeclaredMethod("onHandleIntent", Intent::class.java)
            .apply { isAccessible = true }.invoke(service, shadowOf(app).nextStartedService)
    }

    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun locatedCityIsConfirmedAddedAndForecastOpens() {
        // Confirming the city found adds it, opens the forecast and closes this screen; afterwards
        // the user's first city has id 201.
        locateAt("1000")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { activity.isFinishing }
        assertEquals(CityForecastActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("201", UserManager.user!!.cities[0].id)
    }

    @Test
    fun addressWithoutPostalCodeOrUnknownToTheServerIsRefused() {
        locateAt(null)
        // Without a postal code the city is refused before any confirmation.
        assertEquals(activity.getString(R.string.error_city_not_found), dialogMessage())
        locateAt("99999")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // With 99999 the confirmation still shows, but the lookup that follows it reports
        // city_not_found.
        waitFor { dialogMessage() == activity.getString(R.string.city_not_found) }
        // No city was added, and the user may not even exist yet.
        assertTrue(UserManager.user == null || UserManager.user!!.cities.isEmpty())
    }

    @Test
    fun deniedPermissionOffersAppSettingsAndGivesTheButtonBack() {
        clickLocate()
        // Without a grant, the click first asks for fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // Delivers the denial the way the platform would.
        activity.onRequestPermissionsResult(PERMISSIONS_REQUEST_CODE, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.location_permission_denied_explanation), dialogMessage())
        // The button is clickable and enabled again, so the user can retry.
        assertTrue(ctaLocate.isClickable && ctaLocate.isEnabled)
    }

    @Test
    fun locationOffAsksToTurnItOnAndGivesTheButtonBack() {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With both providers off, the activity asks to turn location on instead of locating.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        clickLocate()
        assertEquals(activity.getString(R.string.activate_your_gps), dialogMessage())
        assertTrue(ctaLocate.isClickable)
    }
}
