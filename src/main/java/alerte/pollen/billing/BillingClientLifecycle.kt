/*
 * Wraps one Play Billing client and publishes its state as LiveData. create builds the client once
 * and connects. When setup succeeds, loadAll asks, each query on its own, for the product details
 * in both the SkuDetails and ProductDetails forms and for the owned in-app purchases. Purchase
 * flow results come back through onPurchasesUpdated, which either merges purchases into the list
 * or raises one of two one-time error events. All values are set with postValue, so they may be
 * set from any thread.
 */
package alerte.pollen.billing

import alerte.pollen.SKU_ALERTS
import alerte.pollen.SKU_PACK
import alerte.pollen.SKU_REMOVE_ADS
import alerte.pollen.SKU_WIDGETS
import alerte.pollen.common.SingleLiveEvent

import android.app.Activity
import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import timber.log.Timber

/**
 * Holds the app's connection to Play Billing: the purchases of the user and the details of the
 * app's products, loaded when connected, and the errors of the billing flows.
 */
class BillingClientLifecycle(private val context: Context) :
    PurchasesUpdatedListener, BillingClientStateListener {

    companion object {
        /**
         * The four in-app product ids whose details are queried.
         */
        private val SKUS = listOf(SKU_WIDGETS, SKU_ALERTS, SKU_REMOVE_ADS, SKU_PACK)

        /**
         * Whether purchases are made with ProductDetails (Billing Library 5) rather than SkuDetails.
         * Both maps are loaded, so the shop shows the same products either way.
         */
        fun isUsingLatestApi() = true
    }

    /**
     * Replaced as a whole on each update, and unset until the first purchase query answers.
     */
    val purchases = MutableLiveData<List<Purchase>>()
    /**
     * Becomes an empty map when setup or its query fails, so observers get a value either way.
     */
    val skusWithSkuDetails = MutableLiveData<Map<String, SkuDetails>>()
    /**
     * Unlike the SkuDetails map, it is not posted when setup fails, only when its own query
     * answers.
     */
    val skuWithProductDetails = MutableLiveData<Map<String, ProductDetails>>()
    /**
     * Raised through call, which posts null, when the user already owns the product.
     */
    val errorAlreadyPurchasedEvent = SingleLiveEvent<Unit>()
    val purchaseErrorEvent = SingleLiveEvent<Unit>()

    /**
     * Built by the first create and reused afterwards. It is null before create.
     */
    private var billingClient: BillingClient? = null

    /** Connects, or reloads the products and purchases when already connected. */
    fun create() {
        // Reusing the existing client keeps one listener. A second create on a ready client only
        // reloads.
        val client = billingClient ?: BillingClient.newBuilder(context).setListener(this)
            .enablePendingPurchases().build().also { billingClient = it }
        // A client that exists but is not ready connects again, and the answer arrives in
        // onBillingSetupFinished.
        if (client.isReady) loadAll() else client.startConnection(this)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Timber.d("====> onBillingSetupFinished ${billingResult.responseCode}")
        // Any other setup code leaves the product details and purchases unloaded.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) loadAll()
        else skusWithSkuDetails.postValue(emptyMap())
    }

    /**
     * Only logs. A new connection is made only by the next create call.
     */
    override fun onBillingServiceDisconnected() {
        Timber.d("====> onBillingServiceDisconnected")
    }

    private fun loadAll() {
        // The three queries run independently, and each posts its own result in whatever order
        // they answer.
        val client = billingClient ?: return
        client.querySkuDetailsAsync(
            SkuDetailsParams.newBuilder().setSkusList(SKUS).setType(BillingClient.SkuType.INAPP).build()
        ) { result, details ->
            val ok = result.responseCode == BillingClient.BillingResponseCode.OK
            // Keyed by sku, and a null list counts as empty. Example: details for only two of the
            // four products give a map with those two keys.
            skusWithSkuDetails.postValue(if (ok) details.orEmpty().associateBy { it.sku } else emptyMap())
        }
        client.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(SKUS.map {
                QueryProductDetailsParams.Product.newBuilder().setProductId(it)
                    .setProductType(BillingClient.ProductType.INAPP).build()
            }).build()
        ) { result, details ->
            val ok = result.responseCode == BillingClient.BillingResponseCode.OK
            skuWithProductDetails.postValue(if (ok) details.associateBy { it.productId } else emptyMap())
        }
        // Passing an empty known list makes this answer replace earlier purchases entirely, so
        // products no longer owned drop out.
        client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        ) { result, list ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) processPurchases(list, emptyList())
        }
    }

    /** Starts the purchase flow; its outcome comes back through onPurchasesUpdated. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        // With no client yet, the caller gets SERVICE_DISCONNECTED and no flow is shown.
        val client = billingClient ?: return BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
        return client.launchBillingFlow(activity, params).responseCode
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        Timber.d("====> onPurchasesUpdated ${billingResult.responseCode} ${billingResult.debugMessage}")
        when (billingResult.responseCode) {
            // Merged with the known purchases, so earlier ones are kept when the list holds only
            // the new purchase.
            BillingClient.BillingResponseCode.OK -> processPurchases(purchases.orEmpty(), this.purchases.value.orEmpty())
            // A cancel raises no event.
            BillingClient.BillingResponseCode.USER_CANCELED -> Unit
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> errorAlreadyPurchasedEvent.call()
            else -> purchaseErrorEvent.call()
        }
    }

    /** Acknowledges the purchases of list and adds them to those already known. */
    private fun processPurchases(list: List<Purchase>, known: List<Purchase>) {
        // Pending or already acknowledged purchases are skipped. The acknowledge result is only
        // logged, so a purchase whose acknowledgement failed is acknowledged again only when it
        // comes through here again.
        list.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged }.forEach {
            billingClient?.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(it.purchaseToken).build()
            ) { result -> Timber.d("====> acknowledgePurchase ${result.responseCode}") }
        }
        // Purchases in list replace known ones that have the same token, and pending purchases are
        // kept too. Example: known [A, B] and list [B', C], where B' shares B's token, give [A,
        // B', C].
        purchases.postValue(known.filter { old -> list.none { it.purchaseToken == old.purchaseToken } } + list)
    }
}
