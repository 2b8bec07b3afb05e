// Stand-in for BillingFlowParams of the Play Billing Library 5 (com.android.billingclient:billing),
// which is not served here and needs the Play Store on a device. It holds either the SkuDetails
// (Billing Library 4 way) or the list of ProductDetailsParams (Billing Library 5 way) to buy.
package com.android.billingclient.api

class BillingFlowParams private constructor(
    val skuDetails: SkuDetails?,
    val productDetailsParamsList: List<ProductDetailsParams>,
) {
    /** Ids of the products this flow would buy, from whichever of the two ways was used. */
    internal val productIds: List<String>
        get() = listOfNotNull(skuDetails?.sku) + productDetailsParamsList.mapNotNull { it.productDetails?.productId }

    class ProductDetailsParams private constructor(val productDetails: ProductDetails?) {

        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null

            fun setProductDetails(productDetails: ProductDetails): Builder = apply { this.productDetails = productDetails }
            fun build(): ProductDetailsParams = ProductDetailsParams(productDetails)
        }

        companion object {
            @JvmStatic
            fun newBuilder(): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null
        private var productDetailsParamsList: List<ProductDetailsParams> = emptyList()

        fun setSkuDetails(skuDetails: SkuDetails): Builder = apply { this.skuDetails = skuDetails }
        fun setProductDetailsParamsList(productDetailsParamsList: List<ProductDetailsParams>): Builder =
            apply { this.productDetailsParamsList = productDetailsParamsList.toList() }
        fun build(): BillingFlowParams = BillingFlowParams(skuDetails, productDetailsParamsList)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
