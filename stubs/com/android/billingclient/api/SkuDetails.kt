// Stand-in for SkuDetails (the Billing Library 4 product listing, still in Billing Library 5) of
// com.android.billingclient:billing, which is not served here and needs the Play Store on a
// device. BillingClient.querySkuDetailsAsync makes them.
package com.android.billingclient.api

class SkuDetails(
    val sku: String,
    val type: String,
    val title: String,
) {
    override fun toString(): String = "SkuDetails(sku=$sku)"
}
