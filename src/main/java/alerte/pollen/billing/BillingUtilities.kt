/*
 * Searches a possibly null purchase list for one product; one helper returns the first match in
 * any state, the other reports only a match in the purchased state.
 */
package alerte.pollen.billing

import com.android.billingclient.api.Purchase

import timber.log.Timber

fun purchaseForSku(purchases: List<Purchase>?, sku: String): Purchase? {
    purchases?.forEach { purchase ->
        if (purchase.products.contains(sku)) {
            return purchase
        }
    }
    return null
}

fun deviceHasGooglePlaySubscription(purchases: List<Purchase>?, sku: String): Boolean {
    Timber.d("===> deviceHasGooglePlaySubscription purchases.size=${purchases?.size}")
    // A null list makes any return null, which == true turns into false.
    val result = purchases?.any { purchase ->
        purchase.products.contains(sku) && purchase.purchaseState == Purchase.PurchaseState.PURCHASED
    } == true
    Timber.d("===> deviceHasGooglePlaySubscription sku=$sku result=$result")
    return result
}
