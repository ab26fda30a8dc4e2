/*
 * Wraps the activity's rewardManager property as a mutable property reference bound to that
 * activity. Reads return the current manager, and writes cast the value to RewardManager, throwing
 * on null or any other type.
 */
package com.bridetec.splashcam

import com.bridetec.splashcam.admod.RewardManager

import kotlin.jvm.internal.MutablePropertyReference0

class OnResumeRewardManagerReference(activity: MainActivity) :
    MutablePropertyReference0(activity, MainActivity::class.java, "rewardManager", "getRewardManager()Lcom/bridetec/splashcam/admod/RewardManager;", 0) {
    override fun get(): Any? {
        return (this.receiver as MainActivity).rewardManager
    }

    override fun set(value: Any?) {
        (this.receiver as MainActivity).rewardManager = value as RewardManager
    }
}
