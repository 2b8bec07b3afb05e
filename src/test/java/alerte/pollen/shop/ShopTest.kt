/*
 * Tests ShopActivity against the app's billing lifecycle object. Lifecycle callbacks are called
 * directly with chosen BillingResults, so the test drives setup failures, purchase errors and a
 * completed purchase, then checks buttons, toasts, dialogs and the next started screen. openShop
 * waits until product details are shown before each test goes on.
 */
package alerte.pollen.shop

import alerte.pollen.App
import alerte.pollen.AppTest
import alerte.pollen.R
import alerte.pollen.SKU_WIDGETS
import alerte.pollen.widget.ForecastWidgetsActivity

import android.content.DialogInterface
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ShopTest : AppTest() {

    /**
     * Read on every use from the current App instance, so callbacks go to the object the shop
     * observes.
     */
    private val billing get() = App.instance!!.billingClientLifecycle!!
    /**
     * Only the response code is set, which is all these callbacks are checked on.
     */
    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    private fun openShop(): ShopActivity {
        val shop = Robolectric.buildActivity(ShopActivity::class.java).setup().get()
        // The widgets buy button shows once product details are loaded.
        waitFor { shop.findViewById<View>(R.id.btn_buy_widgets).visibility == View.VISIBLE }
        return shop
    }

    @Test
    fun unpaidShopShowsTheProductsAndAPurchaseIsRefused() {
        val shop = openShop()
        listOf(R.id.btn_buy_unlimited_alerts, R.id.btn_buy_pack).forEach {
            assertEquals(View.VISIBLE, shop.findViewById<View>(it).visibility)
        }
        listOf(R.id.msg_already_bought_widgets, R.id.msg_already_bought_pack, R.id.container_shop_not_available).forEach {
            assertEquals(View.GONE, shop.findViewById<View>(it).visibility)
        }
        shop.findViewById<View>(R.id.btn_buy_pack).performClick()
        // Nothing completes the billing flow here, so buying the pack ends in the purchase error
        // toast, with no purchase recorded.
        waitFor { ShadowToast.getTextOfLatestToast() == shop.getString(R.string.shop_purchased_error) }
        assertEquals(null, billing.purchases.value?.firstOrNull())
    }

    @Test
    fun withoutProductDetailsTheRetryBlockShowsAndRetryReloadsThem() {
        val shop = openShop()
        // A failed setup makes the not-available block appear; retry reloads the details and hides
        // it again.
        billing.onBillingSetupFinished(result(BillingResponseCode.SERVICE_UNAVAILABLE))
        waitFor { shop.findViewById<View>(R.id.container_shop_not_available).visibility == View.VISIBLE }
        shop.findViewById<View>(R.id.retry_shop).performClick()
        waitFor { shop.findViewById<View>(R.id.container_shop_not_available).visibility == View.GONE }
    }

    @Test
    fun billingFlowErrorsShowTheirMessages() {
        val shop = openShop()
        // ITEM_ALREADY_OWNED shows its own toast.
        billing.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null)
        waitFor { ShadowToast.getTextOfLatestToast() == shop.getString(R.string.shop_already_purchased_error) }
        billing.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        shadowOf(shop.mainLooper).idle()
        // USER_CANCELED adds no toast, so the count stays at the one from the line above.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun aCompletedPurchaseShowsItsDialogLeadingToTheWidgets() {
        val shop = openShop()
        shop.findViewById<View>(R.id.btn_buy_widgets).performClick()
        // The stand-in never completes a purchase: the test delivers one as Play Billing would.
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(
            Purchase(listOf(SKU_WIDGETS), Purchase.PurchaseState.PURCHASED, false, "t", "o", shop.packageName, 0L)
        ))
        // A PURCHASED widgets purchase opens a confirmation dialog, and the widgets section
        // switches to its already-bought message.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(View.VISIBLE, shop.findViewById<View>(R.id.msg_already_bought_widgets).visibility)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(shop.mainLooper).idle()
        // The dialog's positive button leads to the widget list screen.
        assertEquals(ForecastWidgetsActivity::class.java.name, shadowOf(shop).nextStartedActivity.component?.className)
    }
}
