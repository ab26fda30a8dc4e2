// Stand-in for com.google.android.gms.ads.reward.RewardedVideoAdListener.
package com.google.android.gms.ads.reward

/**
 * Lacks the library's video-started, left-application and video-completed callbacks.
 */
interface RewardedVideoAdListener {
    fun onRewardedVideoAdLoaded()

    fun onRewardedVideoAdOpened()

    fun onRewarded(reward: RewardItem)

    fun onRewardedVideoAdClosed()

    fun onRewardedVideoAdFailedToLoad(errorCode: Int)
}
