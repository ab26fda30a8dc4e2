// Stand-in for the Play Billing ktx suspend functions on BillingClient and their result classes.
package com.android.billingclient.api

class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

class PurchaseHistoryResult(val billingResult: BillingResult)

/** The stand-in store has no products: an OK result with an empty list. */
suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams) =
    SkuDetailsResult(BillingResult(BillingClient.BillingResponseCode.OK), emptyList())

/** The store takes the acknowledgement of [params]'s purchase token. */
suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams) =
    BillingResult(BillingClient.BillingResponseCode.OK)

/** Nothing was ever bought: an OK result with no history. */
suspend fun BillingClient.queryPurchaseHistory(skuType: String) =
    PurchaseHistoryResult(BillingResult(BillingClient.BillingResponseCode.OK))
