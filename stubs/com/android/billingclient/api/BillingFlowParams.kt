// Stand-in for com.android.billingclient.api.BillingFlowParams: the product a purchase flow sells.
package com.android.billingclient.api

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {

    companion object {
        fun newBuilder() = Builder()
    }

    /**
     * Only SkuDetails is settable, unlike the library Builder.
     */
    class Builder {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }

        fun build() = BillingFlowParams(checkNotNull(skuDetails) { "SkuDetails must be set" })
    }
}
