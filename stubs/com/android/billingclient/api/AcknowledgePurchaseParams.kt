// Stand-in for AcknowledgePurchaseParams of the Play Billing Library 5 (com.android.billingclient:
// billing), which is not served here and needs the Play Store on a device.
package com.android.billingclient.api

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {

    class Builder internal constructor() {
        private var purchaseToken = ""

        fun setPurchaseToken(purchaseToken: String): Builder = apply { this.purchaseToken = purchaseToken }
        fun build(): AcknowledgePurchaseParams = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
