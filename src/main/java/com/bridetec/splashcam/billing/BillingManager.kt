/*
 * Wraps the Play Billing client around a single in-app product, the remove_watermark SKU. init
 * must run first: it builds the client with a purchase listener and starts the connection. Once
 * setup succeeds, it queries owned purchases on the IO dispatcher, stores the result in the
 * companion cache, invokes any callback that isProUser registered, and then loads the SkuDetails
 * that launchFlow needs. New purchases arrive through the listener and pass through
 * handlePurchase, which filters them, acknowledges them and sets the cache to true.
 */
package com.bridetec.splashcam.billing

import android.app.Activity
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.querySkuDetails
import com.android.billingclient.api.queryPurchaseHistory
import com.bridetec.cameralib.security.Security
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BillingManager(val activity: Activity) {

    companion object {
        /**
         * Null means ownership is not known yet. Because it lives in the companion object, every
         * BillingManager instance shares it; setup, isProUser and handlePurchase all write it.
         */
        var cachedRemoveWaterMark: Boolean? = null
    }

    private lateinit var billingClient: BillingClient
    private var _skuDetails: SkuDetails? = null
    /**
     * Registered by isProUser only while the cache is null, and invoked after the setup query
     * completes.
     */
    var callback: ((result: Boolean) -> Unit)? = null
    val _removeWatermarkId = "remove_watermark"
    val pro = "yassssss"
    var k = "YOUR_PLAY_LICENSE_KEY"
    /**
     * Stays null until setup has finished and querySkuDetails has returned, and launchFlow does
     * nothing while it is null.
     */
    val skuDetails: SkuDetails?
        get() = _skuDetails

    /**
     * Answers from the cache when it is set. Otherwise it registers the callback and queries
     * purchases synchronously. Calling it before init throws, because billingClient is lateinit.
     * If the purchase list is null, the cache stays null and the method returns false, so the next
     * call queries again.
     */
    fun isProUser(callback: (result: Boolean) -> Unit): Boolean {
        if(cachedRemoveWaterMark == null) {
            this.callback = callback
            cachedRemoveWaterMark = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
                 ?.purchasesList?.any { isOwnedRemoveWatermark(it) }
        }
        return cachedRemoveWaterMark ?: false
    }

    /**
     * All three checks must pass, so a pending purchase, or one that fails Security.verifyPurchase
     * with k, does not count as owned.
     */
    private fun isOwnedRemoveWatermark(purchase: Purchase): Boolean =
        purchase.sku == _removeWatermarkId &&
            purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
            Security.verifyPurchase(k, purchase.originalJson, purchase.signature)


    fun init(){
        billingClient = BillingClient.newBuilder(activity)
            .enablePendingPurchases()
            .setListener { billingResult, list ->
                if( billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                    // handlePurchase is a suspend function, so the listener launches a coroutine
                    // and handles each purchase in list order.
                    GlobalScope.launch {
                        list.forEach { purchase ->
                            handlePurchase(purchase)
                        }
                    }
                }
                else{
                    when(billingResult.responseCode){
                        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                        }
                        BillingClient.BillingResponseCode.USER_CANCELED -> {

                        }
                        else -> {

                        }
                    }
                }
                Log.d("EGP", "Purchase Updated ${billingResult.debugMessage} ${billingResult.responseCode} $list")
            }
            .build()
        billingClient.startConnection(object : BillingClientStateListener{
            override fun onBillingServiceDisconnected() {
                Log.d("EGP", "onBilling disconnected ")

            }
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if(billingResult.responseCode == BillingClient.BillingResponseCode.OK){
                    Log.d("EGP", "onBilling ")

                    GlobalScope.launch {
                        withContext(Dispatchers.IO) {
                            // This runs on an IO thread, so the callback is invoked there too, and
                            // any UI work inside it has to switch threads.
                            cachedRemoveWaterMark = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
                                .purchasesList?.any { isOwnedRemoveWatermark(it) }
                            callback?.invoke(cachedRemoveWaterMark ?: false)
                            _skuDetails = querySkuDetails()
                        }
                    }
                }
                else{
                    Log.e("EGP", "Setup billing not ok: ${billingResult.debugMessage}" )
                }
            }
        })
    }

    /**
     * Purchases that are not PURCHASED, carry a test order ID or fail verification return without
     * any change. Only unacknowledged purchases reach the cache and the acknowledgement. The SKU
     * is not checked here, so any verified purchase sets the cache.
     */
    suspend fun handlePurchase(purchase: Purchase) {
        if(purchase.purchaseState != Purchase.PurchaseState.PURCHASED){
            return
        }
        // Test orders are ignored
        if(purchase.orderId.startsWith("android.test.")){
            return
        }
        if(!Security.verifyPurchase(k, purchase.originalJson, purchase.signature)){
            return
        }
        if(!purchase.isAcknowledged){
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
            withContext(Dispatchers.IO) {
                // The cache becomes true before the acknowledgement request is made.
                cachedRemoveWaterMark = true
                billingClient.acknowledgePurchase(acknowledgePurchaseParams.build())
            }
        }
    }

    suspend fun querySkuDetails(): SkuDetails? {
        // Requests details for the one INAPP SKU and returns the first entry, or null when the
        // list is null or empty.
        return  billingClient.querySkuDetails(SkuDetailsParams.newBuilder().apply {
            setSkusList(mutableListOf(_removeWatermarkId))
                .setType(BillingClient.SkuType.INAPP)
        }.build()).also { Log.d("EGP", "finished querySkuDetails ") }.
            skuDetailsList?.firstOrNull()
    }

    /**
     * The elvis return exits silently while skuDetails is unloaded. Only a non-OK launch result
     * shows the dialog; the purchase outcome arrives later through the listener set in init.
     */
    fun launchFlow(activity: Activity) {
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails ?: return).build()
        val bilingResult = billingClient.launchBillingFlow(activity, billingFlowParams)
        if (bilingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            AlertDialog.Builder(activity).setTitle("Error")
                .setMessage("Please contact support")
                .setPositiveButton(activity.resources.getString(android.R.string.yes)) { _, _ -> }
                .show()
        }
    }

    /**
     * Returns the history query result from the IO dispatcher and leaves the cache untouched.
     */
    suspend fun restore() = withContext(Dispatchers.IO) {
        billingClient.queryPurchaseHistory(BillingClient.SkuType.INAPP)
    }
}
