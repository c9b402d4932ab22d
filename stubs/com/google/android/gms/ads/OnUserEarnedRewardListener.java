// Stand-in for the AdMob SDK (not served here): told when the user earns a reward.
package com.google.android.gms.ads;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem reward);
}
