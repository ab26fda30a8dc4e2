package com.bridetec.splashcam.admod

/**
 * Called when the user has earned the reward of a rewarded video ad.
 */
interface OnRewardListener {
    fun onRewarded()
}
