// Stand-in for com.android.billingclient.api.SkuDetails: a store product, kept as its JSON.
package com.android.billingclient.api

class SkuDetails(val originalJson: String)
