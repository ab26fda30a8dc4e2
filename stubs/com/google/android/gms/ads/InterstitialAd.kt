// Stand-in for com.google.android.gms.ads.InterstitialAd: loads at once; shown, it opens and closes.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    /** Loads at once and tells the listener. */
    fun loadAd(request: AdRequest) {
        isLoaded = true
        adListener?.onAdLoaded()
    }

    /** A loaded ad is used up, opens and closes before this returns; an unloaded one does nothing. */
    fun show() {
        if (!isLoaded) return
        isLoaded = false
        adListener?.onAdOpened()
        adListener?.onAdClosed()
    }
}
