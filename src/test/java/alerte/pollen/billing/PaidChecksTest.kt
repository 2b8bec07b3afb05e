/*
 * Checks that each purchase opens only its own paid features. The shop screen must hide what is
 * owned, BillingViewModel must answer the gates, and SearchCityActivity must either accept a
 * second city or show the max-reached dialog. Each test buys through pay or a purchase update,
 * then waits for the asynchronous billing state to settle before it asserts.
 */
package alerte.pollen.billing

import alerte.pollen.App
import alerte.pollen.AppTest
import alerte.pollen.PREF_CHECK_FREE_VERSION
import alerte.pollen.R
import alerte.pollen.SKU_ALERTS
import alerte.pollen.SKU_PACK
import alerte.pollen.SKU_WIDGETS
import alerte.pollen.UserManager
import alerte.pollen.domain.entities.City
import alerte.pollen.searchCity.SearchCityActivity
import alerte.pollen.shop.ShopActivity
import alerte.pollen.utils.setPref

import android.app.Activity
import android.view.View
import android.widget.TextView

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PaidChecksTest : AppTest() {

    /** A user with one city picks a second one on the search screen. */
    private fun pickSecondCity(): SearchCityActivity {
        // The first city needs no purchase; the user must be loaded before the search screen reads
        // it, hence the wait.
        UserManager.addCity(City("101", "Paris", country = "FR")).subscribe()
        waitFor { UserManager.user != null }
        val search = Robolectric.buildActivity(SearchCityActivity::class.java).setup().get()
        search.onCityClicked(City("102", "Lyon", country = "FR"))
        // Runs the work the click posted to the main looper, so the result or dialog is in place
        // when the caller checks.
        shadowOf(search.mainLooper).idle()
        return search
    }

    @Test
    fun paidByTestCodeTheShopHidesWhatIsOwnedAndTheGatesOpen() {
        pay(SKU_PACK)
        val shop = Robolectric.buildActivity(ShopActivity::class.java).setup().get()
        // The shop reads ownership asynchronously, and the owned-pack message showing is the sign
        // that it is done.
        waitFor { shop.findViewById<View>(R.id.msg_already_bought_pack).visibility == View.VISIBLE }
        listOf(R.id.btn_buy_widgets, R.id.btn_buy_unlimited_alerts, R.id.btn_buy_pack).forEach {
            assertEquals(View.GONE, shop.findViewById<View>(it).visibility)
        }
        val vm = BillingViewModel()
        assertTrue(vm.canUsePaidAlertOption() && vm.canUsePaidWidgetOption())
        // RESULT_OK means the second city was accepted instead of being stopped.
        assertEquals(Activity.RESULT_OK, shadowOf(pickSecondCity()).resultCode)
    }

    @Test
    fun unpaidTheSecondCityGoesToTheShopWhateverTheFreeVersionFlagSays() {
        // A true PREF_CHECK_FREE_VERSION must not open the city gate.
        App.instance!!.setPref { it.putBoolean(PREF_CHECK_FREE_VERSION, true) }
        val search = pickSecondCity()
        // The screen stays open because the limit dialog is shown instead of a result.
        assertFalse(search.isFinishing)
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text
        assertEquals(search.getString(R.string.cities_add_max_reached), message)
    }

    @Test
    fun eachPurchaseOpensItsOwnGatesAndAPendingOneNone() {
        pay(SKU_WIDGETS)
        val vm = BillingViewModel()
        waitFor { vm.hasBoughtWidgets() }
        // Delivers a PENDING alerts purchase the way the billing library reports one after a buy
        // flow.
        App.instance!!.billingClientLifecycle!!.onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(),
            mutableListOf(Purchase(listOf(SKU_ALERTS), Purchase.PurchaseState.PENDING, false, "t", "o", "p", 0L))
        )
        // A pending purchase already hides the alerts offer, yet the checks after it show that it
        // unlocks nothing, while the widget purchase keeps its gates open, unlimited cities
        // included.
        waitFor { !vm.canBuyAlerts() }
        assertTrue(vm.canUsePaidWidgetOption() && vm.canAddUnlimitedCities() && vm.canBuyPack())
        assertFalse(vm.canUsePaidAlertOption() || vm.canBuyAlerts())
    }
}
