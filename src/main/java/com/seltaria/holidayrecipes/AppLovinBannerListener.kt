/*
 * Handles AppLovin MAX banner events for the recipe screen. When a banner loads, the recycle
 * list's bottom edge is anchored to the banner's top in the activity's root ConstraintLayout, and
 * an interstitial load starts once the shared counter reaches the activity's threshold. A failed
 * load or display asks the same banner view to load again, and the other callbacks do nothing.
 */
package com.seltaria.holidayrecipes

import androidx.constraintlayout.widget.ConstraintSet
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import kotlin.jvm.internal.Ref

class AppLovinBannerListener(private val counter: Ref.IntRef, private val activity: RecipeActivity) : MaxAdViewAdListener {
    override fun onAdLoaded(maxAd: MaxAd) {
        // The current constraints are cloned before one connection is changed, so applying the set
        // keeps every other constraint in rootLayout as it was.
        val set = ConstraintSet()
        set.clone(RecipeActivity.rootLayout)
        set.connect(R.id.recycle, ConstraintSet.BOTTOM, RecipeActivity.maxBannerAd!!.id, ConstraintSet.TOP)
        set.applyTo(RecipeActivity.rootLayout)

        // Check interstitial counter
        if (counter.element >=  activity.interstitialCount) {
            activity.loadInterstitial()
        }
    }

    override fun onAdDisplayed(maxAd: MaxAd) {

    }

    override fun onAdHidden(maxAd: MaxAd) {

    }

    override fun onAdClicked(maxAd: MaxAd) {

    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        // maxBannerAd must already be assigned when these callbacks fire, or the !! throws.
        RecipeActivity.maxBannerAd!!.loadAd()
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        RecipeActivity.maxBannerAd!!.loadAd()
    }

    override fun onAdExpanded(maxAd: MaxAd) {

    }

    override fun onAdCollapsed(maxAd: MaxAd) {

    }
}
