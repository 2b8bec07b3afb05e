/*
 * Runs the shop screen: buy buttons ask a BillingViewModel to start a purchase, and the activity
 * reacts to the view model's event streams and to the billing client's purchase and SKU-detail
 * lists. A buy request comes back as billing params on buyEvent, which are handed to the billing
 * client's launchBillingFlow. The SKU being bought lives in the view model's currentlyBuyingSku.
 * The error observers clear it, and so does the purchases observer once that SKU appears among the
 * purchases, after which a success dialog is shown and tracked. The SKU-detail list decides
 * whether the unavailable container or the individual buy buttons are visible.
 */
package alerte.pollen.shop

import alerte.pollen.App
import alerte.pollen.R
import alerte.pollen.billing.BillingViewModel
import alerte.pollen.common.Navigator
import alerte.pollen.common.activities.ChildActivity
import alerte.pollen.utils.TrackingUtil.trackClickRetryShop
import alerte.pollen.utils.TrackingUtil.trackClickSeePrice
import alerte.pollen.utils.TrackingUtil.trackPurchaseFail
import alerte.pollen.utils.TrackingUtil.trackPurchaseSuccess
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import kotlinx.android.synthetic.main.act_shop.*
import timber.log.Timber

class ShopActivity : ChildActivity() {

    override fun getLayoutId(): Int = R.layout.act_shop

    private lateinit var billingViewModel: BillingViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Timber.d("====> onCreate")

        displayActionBarHomeButton()
        setTitle(R.string.title_shop)

        // Scoping to this activity returns the same instance after a configuration change, so
        // currentlyBuyingSku survives rotation.
        val model = ViewModelProvider(this).get(BillingViewModel::class.java)
        billingViewModel = model

        // If billingClient is null when params arrive, the request is silently dropped.
        model.buyEvent.observe(this, Observer { params ->
            params?.let { billingParams ->
                model.billingClient?.launchBillingFlow(this, billingParams)
            }
        })

        model.errorConnectionEvent.observe(this, Observer {
            showConnectionErrorMessage()
        })

        // alreadyPurchaseEvent() may return null, in which case no observer is attached; clearing
        // the SKU keeps a later purchases update from showing a success dialog.
        model.alreadyPurchaseEvent()?.observe(this, Observer {
            model.currentlyBuyingSku = null
            showAlreadyPurchaseError()
        })

        model.purchaseErrorEvent()?.observe(this, Observer {
            // Tracking must run before the SKU is cleared below, because it needs the SKU value.
            model.currentlyBuyingSku?.let { sku ->
                trackPurchaseFail(mFirebaseAnalytics, sku)
            }
            model.currentlyBuyingSku = null
            showPurchaseError()
        })

        // Each emission first refreshes every button against the ownership checks, then looks for
        // the pending SKU. For example, with currentlyBuyingSku "alerte.pollen.iap.pack" and a
        // purchase whose products contain it, the purchase is tracked, the SKU is cleared and the
        // pack dialog opens.
        model.billingClient?.purchases?.observe(this, Observer { purchases ->
            Timber.d("====> billingClient?.purchases?.observe size=${purchases.size}")
            toggleCanBuyWidgets(billingViewModel.canBuyWidgets())
            toggleCanBuyAlerts(billingViewModel.canBuyAlerts())
            toggleCanBuyPack(billingViewModel.canBuyPack())

            model.currentlyBuyingSku?.let { sku ->
                purchases.find {
                    it.products.contains(sku)
                }?.let {
                    Timber.d("====> item was successfully bought")
                    // This re-reads the field and shadows the outer sku; the field is still set at
                    // this point, so both hold the same value.
                    model.currentlyBuyingSku?.let { sku ->
                        trackPurchaseSuccess(this, mFirebaseAnalytics, sku, it)
                    }
                    // Clearing the SKU prevents the same dialog from reappearing on later
                    // purchases emissions.
                    model.currentlyBuyingSku = null
                    // Uses the sku captured before clearing, so the dialog still knows what was
                    // bought.
                    showBoughtSuccessDialog(sku)
                }
            }
        })

        model.billingClient?.skusWithSkuDetails?.observe(this, Observer { skusWithSkuDetails ->
            Timber.d("====> billingClient?.skusWithSkuDetails?.observe size=${skusWithSkuDetails.size}")

            // An empty detail map is treated as the shop being unreachable, which shows the retry
            // container.
            if (skusWithSkuDetails.isEmpty()) {
                toggleConnectionErrorVisibility(true)
            } else {
                toggleConnectionErrorVisibility(false)
                // A button appears only when its SKU has details and is still buyable; the
                // remove_ads SKU has no button here.
                toggleBtnVisibility(
                    btn_buy_widgets,
                    skusWithSkuDetails.containsKey("alerte.pollen.iap.widgets") && billingViewModel.canBuyWidgets()
                )
                toggleBtnVisibility(
                    btn_buy_unlimited_alerts,
                    skusWithSkuDetails.containsKey("alerte.pollen.iap.multiple_alerts") && billingViewModel.canBuyAlerts()
                )
                toggleBtnVisibility(
                    btn_buy_pack,
                    skusWithSkuDetails.containsKey("alerte.pollen.iap.pack") && billingViewModel.canBuyPack()
                )
            }
        })

        btn_buy_widgets.setOnClickListener {
            billingViewModel.buyWidgets()
            trackClickSeePrice(mFirebaseAnalytics, "widget")
        }
        btn_buy_unlimited_alerts.setOnClickListener {
            billingViewModel.buyAlerts()
            trackClickSeePrice(mFirebaseAnalytics, "alert")
        }
        btn_buy_pack.setOnClickListener {
            billingViewModel.buyPack()
            trackClickSeePrice(mFirebaseAnalytics, "pack")
        }

        // If App.instance or its billingClientLifecycle is null, retry does nothing but still
        // records the click.
        retry_shop.setOnClickListener {
            App.instance?.billingClientLifecycle?.create()
            trackClickRetryShop(mFirebaseAnalytics)
        }
    }

    /**
     * The buy button and its "already bought" message are always shown exclusively of each other.
     */
    fun toggleCanBuyWidgets(canBuy: Boolean) {
        if (canBuy) {
            toggleBtnVisibility(btn_buy_widgets, true)
            toggleBtnVisibility(msg_already_bought_widgets, false)
        } else {
            toggleBtnVisibility(btn_buy_widgets, false)
            toggleBtnVisibility(msg_already_bought_widgets, true)
        }
    }

    fun toggleCanBuyAlerts(canBuy: Boolean) {
        if (canBuy) {
            toggleBtnVisibility(btn_buy_unlimited_alerts, true)
            toggleBtnVisibility(msg_already_bought_unlimited_alerts, false)
        } else {
            toggleBtnVisibility(btn_buy_unlimited_alerts, false)
            toggleBtnVisibility(msg_already_bought_unlimited_alerts, true)
        }
    }

    fun toggleCanBuyPack(canBuy: Boolean) {
        if (canBuy) {
            toggleBtnVisibility(btn_buy_pack, true)
            toggleBtnVisibility(msg_already_bought_pack, false)
        } else {
            toggleBtnVisibility(btn_buy_pack, false)
            toggleBtnVisibility(msg_already_bought_pack, true)
        }
    }

    fun toggleBtnVisibility(view: View, isVisible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden button takes no layout space.
        view.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun toggleConnectionErrorVisibility(isVisible: Boolean) {
        container_shop_not_available.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun showConnectionErrorMessage() {
        val errorMessage = getString(R.string.shop_connection_error)
        showToast(errorMessage)
    }

    fun showAlreadyPurchaseError() {
        val errorMessage = getString(R.string.shop_already_purchased_error)
        showToast(errorMessage)
    }

    fun showPurchaseError() {
        val errorMessage = getString(R.string.shop_purchased_error)
        showToast(errorMessage)
    }

    /**
     * An unrecognised SKU yields an empty message in the dialog.
     */
    fun getBoughtSuccessMessage(sku: String): String {
        return when (sku) {
            "alerte.pollen.iap.pack" -> getString(R.string.shop_bought_success_pack)
            "alerte.pollen.iap.remove_ads" -> getString(R.string.shop_bought_success_remove_ads)
            "alerte.pollen.iap.multiple_alerts" -> getString(R.string.shop_bought_success_alerts)
            "alerte.pollen.iap.widgets" -> getString(R.string.shop_bought_success_widgets)
            else -> ""
        }
    }

    /**
     * Picks where to navigate after a purchase; an unrecognised SKU maps to a no-op.
     */
    fun getBoughtSuccessAction(sku: String): Runnable {
        return when (sku) {
            "alerte.pollen.iap.pack" -> Runnable { Navigator.navigateToAlertList(this) }
            "alerte.pollen.iap.remove_ads" -> Runnable { Navigator.navigateToCityForecast(this) }
            "alerte.pollen.iap.multiple_alerts" -> Runnable { Navigator.navigateToAlertList(this) }
            "alerte.pollen.iap.widgets" -> Runnable { Navigator.navigateToForecastWidgets(this) }
            else -> Runnable {  }
        }
    }

    fun showBoughtSuccessDialog(sku: String) {
        val builder = AlertDialog.Builder(this, R.style.MyAlertDialog)

        builder.setTitle(R.string.shop_bought_success_title)
        builder.setMessage(getBoughtSuccessMessage(sku))
        // Because the dialog is cancelable, dismissing it by back or an outside tap skips the
        // navigation action.
        builder.setCancelable(true)
        builder.setPositiveButton(android.R.string.ok) { dialog: DialogInterface?, _: Int ->
            getBoughtSuccessAction(sku).run()
            dialog?.dismiss()
        }

        builder.create().show()
    }
}
