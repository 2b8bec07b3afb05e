// Test hook of the Play Billing stand-in (see BillingClient.kt): Play Billing is not served here.
// ONLY TESTS MAY SET THIS; app code must never touch it. Each product id in ownedProducts is then
// reported by BillingClient.queryPurchasesAsync (in-app type) as a PURCHASED, acknowledged
// purchase. Empty by default, so the stand-in answers "unpaid". Tests clear it when done.
package com.android.billingclient.api

import java.util.concurrent.ConcurrentHashMap

object BillingStandIn {
    @JvmStatic
    var ownedProducts: MutableSet<String> = ConcurrentHashMap.newKeySet()
}
