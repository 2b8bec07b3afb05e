/*
 * Answers which paid options the user may use or still buy, by checking the purchases that the
 * app's billing lifecycle object holds, and starts purchases from the product or SKU details it
 * has loaded. A buy request ends in one of three events. It fires the already-purchased event if
 * the product is owned, posts billing flow params on buyEvent when details exist, or fires
 * errorConnectionEvent when they do not. The free version counts as having every paid option but
 * can buy none.
 */
package alerte.pollen.billing

import alerte.pollen.App
import alerte.pollen.common.SingleLiveEvent
import alerte.pollen.utils.isFreeVersion

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

import timber.log.Timber

open class BillingViewModel : ViewModel() {

    /**
     * Set just before buyEvent is posted, so an observer can tell which product the launched flow
     * is for; nothing here clears it.
     */
    var currentlyBuyingSku: String? = null

    /**
     * These are the billing lifecycle object's own LiveData and are null when App.instance or its
     * client is null; every ownership check then reports false and every canBuy check passes the
     * purchase test.
     */
    private val purchases: MutableLiveData<List<Purchase>>? = App.instance?.billingClientLifecycle?.purchases
    private val skusWithSkuDetails: MutableLiveData<Map<String, SkuDetails>>? = App.instance?.billingClientLifecycle?.skusWithSkuDetails
    private val skusWithProductDetails: MutableLiveData<Map<String, ProductDetails>>? = App.instance?.billingClientLifecycle?.skuWithProductDetails

    val buyEvent = SingleLiveEvent<BillingFlowParams>()

    /**
     * When we can't find details about the SKU to make the purchase.
     */
    val errorConnectionEvent = SingleLiveEvent<Unit>()

    // BillingClientLifecycle
    val billingClient: BillingClientLifecycle? = App.instance?.billingClientLifecycle

    /**
     * Otherwise the pack or the matching single product must be in the purchased state.
     */
    fun canUsePaidWidgetOption() = isFreeVersion() || hasBoughtWidgets() || hasBoughtPack()
    fun canUsePaidAlertOption() = isFreeVersion() || hasBoughtAlerts() || hasBoughtPack()
    /**
     * Unlimited cities follow from the alerts or pack entitlement, or from the widgets purchase
     * alone.
     */
    fun canAddUnlimitedCities() = canUsePaidAlertOption() || hasBoughtWidgets()

    fun hasBoughtWidgets(): Boolean {
        return deviceHasGooglePlaySubscription(purchases?.value, "alerte.pollen.iap.widgets")
    }

    fun hasBoughtAlerts(): Boolean {
        return deviceHasGooglePlaySubscription(purchases?.value, "alerte.pollen.iap.multiple_alerts")
    }

    fun hasBoughtRemoveAds(): Boolean {
        return deviceHasGooglePlaySubscription(purchases?.value, "alerte.pollen.iap.remove_ads")
    }

    fun hasBoughtPack(): Boolean {
        return deviceHasGooglePlaySubscription(purchases?.value, "alerte.pollen.iap.pack")
    }
    fun buyWidgets() {
        buy("alerte.pollen.iap.widgets")
    }

    fun buyAlerts() {
        buy("alerte.pollen.iap.multiple_alerts")
    }

    fun buyRemoveAds() {
        buy("alerte.pollen.iap.remove_ads")
    }

    fun buyPack() {
        buy("alerte.pollen.iap.pack")
    }

    /**
     * Unlike the hasBought checks, these match a purchase containing the product in any state, so
     * a non-purchased entry also blocks buying it. Each single product also requires that no
     * purchase contains the pack.
     */
    fun canBuyWidgets(): Boolean = !isFreeVersion() && canBuyPack() && purchases?.value?.filter { it.products.contains("alerte.pollen.iap.widgets") }.isNullOrEmpty()
    fun canBuyAlerts(): Boolean = !isFreeVersion() && canBuyPack() && purchases?.value?.filter { it.products.contains("alerte.pollen.iap.multiple_alerts") }.isNullOrEmpty()
    fun canBuyRemoveAds(): Boolean = !isFreeVersion() && canBuyPack() && purchases?.value?.filter { it.products.contains("alerte.pollen.iap.remove_ads") }.isNullOrEmpty()
    fun canBuyPack(): Boolean = !isFreeVersion() && purchases?.value?.filter { it.products.contains("alerte.pollen.iap.pack") }.isNullOrEmpty()

    fun alreadyPurchaseEvent() = billingClient?.errorAlreadyPurchasedEvent
    fun purchaseErrorEvent() = billingClient?.purchaseErrorEvent

    /**
     * The ownership test uses the purchased-state check, so a product only present in another
     * state is not refused here.
     */
    private fun buy(sku: String) {
        val isSkuOnDevice = deviceHasGooglePlaySubscription(purchases?.value, sku)
        Timber.d("====> buy $sku - isSkuOnDevice: $isSkuOnDevice" + " Thread=${Thread.currentThread().name}")
        if (isSkuOnDevice) {
            // This case means the user owned the SKU on this device.
            Timber.e("====> You cannot buy a SKU that is already owned: $sku. This is an error in the application trying to use Google Play Billing.")
            alreadyPurchaseEvent()?.call()
            return
        }

        // Both details maps are keyed by the product id string passed in, so the same sku looks up
        // either API's details.
        if (BillingClientLifecycle.isUsingLatestApi()) {
            val productDetails: ProductDetails? = skusWithProductDetails?.value?.get(sku)
            if (productDetails != null) {
                // Launch the billing flow to buy
                val productDetailsParamsList = mutableListOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder().apply {
                        this.setProductDetails(productDetails)
                    }.build()
                )
                val billingFlowParams: BillingFlowParams
                currentlyBuyingSku = sku
                billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build()
                // The params are only posted here; launching the purchase is left to whatever
                // observes buyEvent.
                buyEvent.postValue(billingFlowParams)
            } else {
                Timber.e("====> Could not find SkuDetails to make purchase.")
                // An absent map or a missing entry for this sku is reported the same way.
                errorConnectionEvent.call()
            }
        } else {
            // Launch the billing flow with the legacy SkuDetails API
            val skuDetails: SkuDetails? = skusWithSkuDetails?.value?.get(sku)

            if (skuDetails != null) {
                // Mirrors the branch above: record the product first, then post params built from
                // the legacy SkuDetails.
                currentlyBuyingSku = sku
                val flowParamsBuilder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
                val flowParams = flowParamsBuilder.build()
                buyEvent.postValue(flowParams)
            } else {
                Timber.e("====> Could not find SkuDetails to make purchase.")
                errorConnectionEvent.call()
            }
        }
    }
}
