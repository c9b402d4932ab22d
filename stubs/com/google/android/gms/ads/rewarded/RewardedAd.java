// Stand-in for the AdMob SDK (not served here): a rewarded ad that, once shown, is watched to its end.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RewardItem;

public final class RewardedAd {
    private boolean shown;

    private RewardedAd() {
    }

    /** Answers on the main looper: loaded when a network is connected, else a network error (code 2). */
    @SuppressWarnings("deprecation")
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connected) {
                callback.onAdLoaded(new RewardedAd());
            } else {
                callback.onAdFailedToLoad(
                        new LoadAdError(2, "Network error: no connected network.", "com.google.android.gms.ads"));
            }
        });
    }

    /** Grants one reward (type "reward", amount 1) on the main looper; a second show does nothing. */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        if (shown) {
            return;
        }
        shown = true;
        // The activity is ignored and nothing is displayed, while the SDK shows the ad full screen
        // over it.
        RewardItem reward = new RewardItem() {
            @Override
            public String getType() {
                return "reward";
            }

            @Override
            public int getAmount() {
                return 1;
            }
        };
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onUserEarnedReward(reward);
            }
        });
    }
}
