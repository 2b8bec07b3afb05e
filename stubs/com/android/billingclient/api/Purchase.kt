// Stand-in for Purchase of the Play Billing Library 5 (com.android.billingclient:billing), which
// is not served here and needs the Play Store on a device. Only BillingClient.queryPurchasesAsync
// makes them, for the products a test put in BillingStandIn.ownedProducts.
package com.android.billingclient.api

class Purchase(
    val products: List<String>,
    val purchaseState: Int,
    val isAcknowledged: Boolean,
    val purchaseToken: String,
    val orderId: String,
    val packageName: String,
    val purchaseTime: Long,
) {
    override fun toString(): String = "Purchase(products=$products, purchaseState=$purchaseState)"

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}
