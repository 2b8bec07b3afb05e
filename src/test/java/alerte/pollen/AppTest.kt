package alerte.pollen

import alerte.pollen.data.common.API_URL_SETTING
import alerte.pollen.data.repository.CityRepository
import alerte.pollen.stubs.server.ForecastServer

import android.os.Looper

import com.android.billingclient.api.BillingStandIn
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import java.net.URI

import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Tests of the app as it runs here: its API points at the stand-in forecast server on this
 * machine (the build sets the setting), and what the app keeps in memory between tests is reset.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    @Before
    fun resetApp() {
        server
        UserManager.user = null
        CityRepository.cityForecasts.clear()
        BillingStandIn.ownedProducts.clear()
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(emptyMap())
    }

    /** Runs the main looper until condition holds, while background work goes on. */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(10)
        }
    }

    companion object {
        val server: ForecastServer by lazy {
            ForecastServer().apply { start(URI(System.getProperty(API_URL_SETTING)).port) }
        }
    }
}
