// Stand-in for SkuDetailsParams of the Play Billing Library 5 (com.android.billingclient:billing),
// which is not served here and needs the Play Store on a device.
package com.android.billingclient.api

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {

    class Builder internal constructor() {
        private var skusList: List<String> = emptyList()
        private var skuType = BillingClient.SkuType.INAPP

        fun setSkusList(skusList: List<String>): Builder = apply { this.skusList = skusList.toList() }
        fun setType(type: String): Builder = apply { this.skuType = type }
        fun build(): SkuDetailsParams = SkuDetailsParams(skusList, skuType)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
