// Stand-in for com.android.billingclient.api.BillingClient: a store that connects and sells nothing.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.util.Log

/**
 * Connects at once and answers unpaid: no purchases, no products, and a purchase flow ends
 * cancelled.
 */
class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    companion object {
        private const val TAG = "BillingClient"

        fun newBuilder(context: Context) = Builder()
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases() = this

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(checkNotNull(listener) { "Please provide a valid listener for purchases updates." })
    }

    /** Reports a finished setup with OK to [stateListener], before returning. */
    fun startConnection(stateListener: BillingClientStateListener) {
        stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    /** Nothing has been bought: an OK result with an empty list. */
    fun queryPurchases(skuType: String) =
        Purchase.PurchasesResult(BillingResult(BillingResponseCode.OK), emptyList())

    /**
     * The flow starts (OK) and ends without a purchase: the listener hears USER_CANCELED with no
     * purchases, before this returns.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        Log.d(TAG, "launchBillingFlow ${params.skuDetails.originalJson}")
        listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "No purchase made"), null)
        return BillingResult(BillingResponseCode.OK)
    }
}
