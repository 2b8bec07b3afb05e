// Stand-in for ProductDetails of the Play Billing Library 5 (com.android.billingclient:billing),
// which is not served here and needs the Play Store on a device. BillingClient.
// queryProductDetailsAsync makes them; only one-time (in-app) offers are described.
package com.android.billingclient.api

class ProductDetails(
    val productId: String,
    val productType: String,
    val title: String,
) {
    override fun toString(): String = "ProductDetails(productId=$productId)"
}
