/*
 * Shop-specific view model; its body is empty, so everything comes from BillingViewModel.
 */
package alerte.pollen.shop

import alerte.pollen.billing.BillingViewModel

class ShopViewModel : BillingViewModel()
