// Stand-in for com.google.android.gms.ads.AdListener: ad events, each doing nothing unless overridden.
package com.google.android.gms.ads

open class AdListener {
    open fun onAdLoaded() {}

    open fun onAdOpened() {}

    open fun onAdClosed() {}
}
