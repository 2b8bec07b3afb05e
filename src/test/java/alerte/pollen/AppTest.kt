package alerte.pollen

import alerte.pollen.data.common.API_URL_SETTING
import alerte.pollen.data.common.RetrofitConnector
import alerte.pollen.data.repository.CityRepository
import alerte.pollen.stubs.server.ForecastServer

import android.os.Looper

import com.android.billingclient.api.BillingStandIn
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import io.reactivex.Single

import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Tests of the app as it runs here: its API points at the stand-in forecast server on this
 * machine, and what the app keeps in memory between tests is reset.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    @Before
    fun resetApp() {
        // One stand-in server serves the whole test run; the app is pointed at it.
        if (System.getProperty(API_URL_SETTING) == null) System.setProperty(API_URL_SETTING, ForecastServer().start())
        RetrofitConnector(RuntimeEnvironment.getApplication())
    }

    @After
    fun resetState() {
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

    /** Sets a product as paid, as test code alone may, and waits until the app knows it. */
    fun pay(sku: String) {
        BillingStandIn.ownedProducts.add(sku)
        App.instance!!.billingClientLifecycle!!.create()
        waitFor { App.instance!!.billingClientLifecycle!!.purchases.value.orEmpty().any { sku in it.products } }
    }

    /** Subscribes and waits for the value, letting main-thread observers run. */
    fun <T : Any> Single<T>.await(): T {
        var value: T? = null
        var error: Throwable? = null
        subscribe({ value = it }, { error = it })
        waitFor { value != null || error != null }
        error?.let { throw it }
        return value!!
    }
}
