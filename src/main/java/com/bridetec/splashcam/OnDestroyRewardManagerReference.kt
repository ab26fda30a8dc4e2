/*
 * Wraps the activity's rewardManager property as a mutable property reference on the given
 * activity. get reads the property, and set writes it after casting the value to RewardManager, so
 * a null or a value of another type throws.
 */
package com.bridetec.splashcam

import com.bridetec.splashcam.admod.RewardManager

import kotlin.jvm.internal.MutablePropertyReference0

class OnDestroyRewardManagerReference(activity: MainActivity) :
    MutablePropertyReference0(activity, MainActivity::class.java, "rewardManager", "getRewardManager()Lcom/bridetec/splashcam/admod/RewardManager;", 0) {
    override fun get(): Any? {
        return (this.receiver as MainActivity).rewardManager
    }

    override fun set(value: Any?) {
        (this.receiver as MainActivity).rewardManager = value as RewardManager
    }
}
