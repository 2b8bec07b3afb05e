// Stand-in for QueryPurchasesParams of the Play Billing Library 5 (com.android.billingclient:
// billing), which is not served here and needs the Play Store on a device.
package com.android.billingclient.api

class QueryPurchasesParams private constructor(val productType: String) {

    class Builder internal constructor() {
        private var productType = BillingClient.ProductType.INAPP

        fun setProductType(productType: String): Builder = apply { this.productType = productType }
        fun build(): QueryPurchasesParams = QueryPurchasesParams(productType)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
