// Stand-in for com.google.android.gms.ads.reward.RewardItem: the reward a watched ad grants.
package com.google.android.gms.ads.reward

class RewardItem
