// Stand-in for com.google.android.gms.ads.reward.RewardedVideoAd: loads at once; shown, it plays to its end.
package com.google.android.gms.ads.reward

import android.content.Context
import com.google.android.gms.ads.AdRequest

class RewardedVideoAd {
    var rewardedVideoAdListener: RewardedVideoAdListener? = null
    var isLoaded = false
        private set

    /** Loads at once and tells the listener. */
    fun loadAd(adUnitId: String, request: AdRequest) {
        isLoaded = true
        rewardedVideoAdListener?.onRewardedVideoAdLoaded()
    }

    /**
     * A loaded ad is used up and plays to its end before this returns: opened, rewarded, closed.
     * An unloaded one does nothing.
     */
    fun show() {
        if (!isLoaded) return
        isLoaded = false
        val listener = rewardedVideoAdListener
        listener?.onRewardedVideoAdOpened()
        listener?.onRewarded(RewardItem())
        listener?.onRewardedVideoAdClosed()
    }

    /** Nothing plays in the background, so there is nothing to resume. */
    fun resume(context: Context) {}

    /** Drops the loaded ad and the listener. */
    fun destroy(context: Context) {
        isLoaded = false
        rewardedVideoAdListener = null
    }
}
