// Stand-in for BillingClient of the Play Billing Library 5 (com.android.billingclient:billing):
// Play Billing is not served here and needs the Play Store on a device. A plain stand-in that
// lists the products and answers unpaid. Every callback is delivered at once, on the calling
// thread.
// - startConnection: connects at once and answers OK. Queries made before it answer
//   SERVICE_DISCONNECTED.
// - querySkuDetailsAsync / queryProductDetailsAsync: list every product asked for, of the type
//   asked, titled by the last part of its id (e.g. "widgets").
// - queryPurchasesAsync: no purchases, except, for the in-app type, one PURCHASED and acknowledged
//   purchase per product id a test put in BillingStandIn.ownedProducts (tests only).
// - launchBillingFlow: never buys anything. It returns a BillingResult with BILLING_UNAVAILABLE
//   (SERVICE_DISCONNECTED if not connected) and, as the real library does when a flow cannot
//   start, also hands that same result to the PurchasesUpdatedListener with null purchases, before
//   returning. So a caller sees the failure once in the return value and once in the listener.
// - acknowledgePurchase: answers OK.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient private constructor(
    private val packageName: String,
    private val purchasesUpdatedListener: PurchasesUpdatedListener?,
) {
    @Volatile
    var isReady: Boolean = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(result(BillingResponseCode.OK))
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        if (!isReady) return listener.onSkuDetailsResponse(disconnected(), null)
        val list = params.skusList.map { SkuDetails(it, params.skuType, titleOf(it)) }
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), list.toMutableList())
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        if (!isReady) return listener.onProductDetailsResponse(disconnected(), mutableListOf())
        val list = params.productList.map { ProductDetails(it.productId, it.productType, titleOf(it.productId)) }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK), list.toMutableList())
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        if (!isReady) return listener.onQueryPurchasesResponse(disconnected(), mutableListOf())
        val owned = if (params.productType == ProductType.INAPP) BillingStandIn.ownedProducts.sorted() else emptyList()
        val purchases = owned.map {
            Purchase(
                products = listOf(it),
                purchaseState = Purchase.PurchaseState.PURCHASED,
                isAcknowledged = true,
                purchaseToken = "stand-in-token-$it",
                orderId = "stand-in-order-$it",
                packageName = packageName,
                purchaseTime = 0L,
            )
        }
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases.toMutableList())
    }

    /** Billing Library 4 form, kept (deprecated) in Billing Library 5. */
    fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) =
        queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(skuType).build(), listener)

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val answer = if (!isReady) disconnected() else BillingResult.newBuilder()
            .setResponseCode(BillingResponseCode.BILLING_UNAVAILABLE)
            .setDebugMessage("Play Billing stand-in: no purchase can be made (${params.productIds})")
            .build()
        purchasesUpdatedListener?.onPurchasesUpdated(answer, null)
        return answer
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        listener.onAcknowledgePurchaseResponse(if (isReady) result(BillingResponseCode.OK) else disconnected())
    }

    private fun result(code: Int): BillingResult = BillingResult.newBuilder().setResponseCode(code).build()

    private fun disconnected(): BillingResult = BillingResult.newBuilder()
        .setResponseCode(BillingResponseCode.SERVICE_DISCONNECTED)
        .setDebugMessage("Play Billing stand-in: not connected")
        .build()

    private fun titleOf(productId: String): String = productId.substringAfterLast('.')

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }
        fun enablePendingPurchases(): Builder = this
        fun build(): BillingClient = BillingClient(context.packageName, listener)
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_ALREADY_OWNED = 7
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder(context)
    }
}
