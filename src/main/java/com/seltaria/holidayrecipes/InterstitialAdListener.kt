/*
 * Keeps an AppLovin MAX interstitial held by RecipeActivity loading. A successful load zeroes the
 * shared retry counter and the stored opens-to-interstitial count, while a failed load retries
 * after an exponential backoff. Hiding the ad or failing to display it starts a new load at once.
 */
package com.seltaria.holidayrecipes

import android.content.Context
import android.os.Handler
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlin.math.pow

class InterstitialAdListener(private val counter: Ref.DoubleRef, private val activity: RecipeActivity) : MaxAdListener {
    override fun onAdLoaded(maxAd: MaxAd) {
        // Interstitial ad is ready to be shown
        counter.element = 0.0

        // Reset interstitial counter
        val detailsCounterPreference = activity.getSharedPreferences("openstointerstitial", Context.MODE_PRIVATE)
        val detailsCounterEdit = detailsCounterPreference.edit()
        detailsCounterEdit.putInt("numbers", 0)
        detailsCounterEdit.apply()
    }

    override fun onAdLoadFailed(adUnitId: String?, loadAdError: MaxError?) {
        // Interstitial ad failed to load
        counter.element += 1.0
        // The delay doubles with each consecutive failure up to a cap. For example, counter 1
        // gives 2 s and counter 3 gives 8 s, and from the sixth failure on, min holds the delay at
        // 2^6 = 64 s.
        val seconds: Long = 2.0.pow(min(6.0, counter.element)).toLong()
        val delayMillis = TimeUnit.SECONDS.toMillis(seconds)
        // Handler() binds to the calling thread's Looper, so the retry runs on the thread that
        // delivered this callback.
        Handler().postDelayed({ reloadInterstitialAd(activity) }, delayMillis)
    }

    override fun onAdDisplayed(maxAd: MaxAd) {

    }

    override fun onAdHidden(maxAd: MaxAd) {
        activity.maxInterstitial!!.loadAd()
    }

    override fun onAdClicked(maxAd: MaxAd) {

    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        activity.maxInterstitial!!.loadAd()
    }

    companion object {
        private fun reloadInterstitialAd(activity: RecipeActivity) {
            activity.maxInterstitial!!.loadAd()
        }
    }
}
