// Stand-in for com.android.billingclient.api.PurchasesUpdatedListener.
package com.android.billingclient.api

/** Hears the end of a purchase flow; [purchases] is null when nothing was bought. */
fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}
