// Stand-in for com.android.billingclient.api.Purchase: a purchase read from its store JSON.
package com.android.billingclient.api

import org.json.JSONObject

/**
 * Parses [originalJson]: "productId", "orderId", "purchaseToken", "acknowledged" and
 * "purchaseState" (0 purchased, 4 pending, as the store writes it).
 */
class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)

    val sku: String get() = json.optString("productId")
    val orderId: String get() = json.optString("orderId")
    val purchaseToken: String get() = json.optString("purchaseToken")
    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged", true)
    val purchaseState: Int
        get() = when (json.optInt("purchaseState", 0)) {
            0 -> PurchaseState.PURCHASED
            4 -> PurchaseState.PENDING
            else -> PurchaseState.UNSPECIFIED_STATE
        }

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    /** The answer of BillingClient.queryPurchases. */
    class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>?)
}
