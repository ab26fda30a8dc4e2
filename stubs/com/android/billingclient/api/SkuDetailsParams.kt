// Stand-in for com.android.billingclient.api.SkuDetailsParams: which skus of which type to look up.
package com.android.billingclient.api

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {

    companion object {
        fun newBuilder() = Builder()
    }

    class Builder {
        private var skusList: List<String> = emptyList()
        private var skuType = ""

        fun setSkusList(skusList: List<String>) = apply { this.skusList = skusList }

        fun setType(type: String) = apply { skuType = type }

        /**
         * Never throws; the library throws IllegalArgumentException when the type or list is
         * unset.
         */
        fun build() = SkuDetailsParams(skusList, skuType)
    }
}
