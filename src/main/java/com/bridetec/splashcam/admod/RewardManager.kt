package com.bridetec.splashcam.admod

import android.content.Context
import android.util.Log

import com.bridetec.splashcam.BuildConfig
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener

/**
 * Loads and shows rewarded video ads. The listener of the ad being shown hears of the reward, and
 * the next ad is loaded once it closes.
 */
class RewardManager(private val rewardedVideoAd: RewardedVideoAd) : RewardedVideoAdListener {

    private val TAG = "RewardManager"
    private var listener: OnRewardListener? = null

    private val adUnitId: String = if (BuildConfig.BUILD_TYPE.equals("release")) {
        Log.i("ADMOD", "Using Release key")
        "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
    } else {
        "ca-app-pub-3940256099942544/5224354917"
    }

    init {
        rewardedVideoAd.rewardedVideoAdListener = this
    }

    fun loadRewardedVideoAd() {
        rewardedVideoAd.loadAd(adUnitId, AdRequest.Builder().build())
    }

    fun resume(context: Context) {
        rewardedVideoAd.resume(context)
    }

    fun destroy(context: Context) {
        rewardedVideoAd.destroy(context)
    }

    /**
     * Shows the loaded ad; [listener] is called once the reward is earned. Without a loaded ad
     * nothing is shown.
     */
    fun diplayAdWithReward(listener: OnRewardListener) {
        if (rewardedVideoAd.isLoaded) {
            this.listener = listener
            // The ad instance may be shared with another screen's manager, so take its events back.
            rewardedVideoAd.rewardedVideoAdListener = this
            rewardedVideoAd.show()
        } else {
            Log.d(TAG, "Rewarded video ad not loaded yet")
        }
    }

    override fun onRewarded(reward: RewardItem) {
        Log.d(TAG, "onRewarded")
        listener?.onRewarded()
    }

    override fun onRewardedVideoAdClosed() {
        Log.d(TAG, "onRewardedVideoAdClosed")
        listener = null
        loadRewardedVideoAd()
    }

    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
        Log.e(TAG, "onRewardedVideoAdFailedToLoad $errorCode")
    }

    override fun onRewardedVideoAdLoaded() {
        Log.d(TAG, "onRewardedVideoAdLoaded")
    }

    override fun onRewardedVideoAdOpened() {
        Log.d(TAG, "onRewardedVideoAdOpened")
    }
}
