// Stand-in for com.google.android.gms.ads.MobileAds: start-up and the rewarded video ad.
package com.google.android.gms.ads

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.reward.RewardedVideoAd

object MobileAds {
    private const val TAG = "MobileAds"

    fun initialize(context: Context, appId: String) {
        Log.d(TAG, "initialize $appId")
    }

    /** A new rewarded video ad for each call. */
    fun getRewardedVideoAdInstance(context: Context) = RewardedVideoAd()
}
