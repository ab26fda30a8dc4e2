// Stand-in for com.google.android.gms.ads.InterstitialAd: loads at once; shown, it closes at once.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    /** Loads at once. */
    fun loadAd(request: AdRequest) {
        isLoaded = true
    }

    /** A loaded ad is used up and closes before this returns; an unloaded one does nothing. */
    fun show() {
        if (!isLoaded) return
        isLoaded = false
        adListener?.onAdClosed()
    }
}
