/*
 * Handles AdMob banner events for the recipe screen and switches to an AppLovin MAX banner when
 * AdMob fails. When a banner loads, the recycle list is anchored above the AdMob banner, and once
 * the shared counter reaches the threshold the activity's openRecipeDetails is called. When a load
 * fails, the AdMob view is removed and an adaptive MaxAdView is built and pinned to the bottom of
 * mainLayout. Its load is then started, and its events go to AppLovinBannerListener with the same
 * counter.
 */
package com.seltaria.holidayrecipes

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import kotlin.jvm.internal.Ref

class GoogleBannerListener(private val counter: Ref.IntRef, private val activity: RecipeActivity, private val layout: ConstraintLayout, private val hostActivity: RecipeActivity) : AdListener() {
    override fun onAdLoaded() {
        val set = ConstraintSet()
        set.clone(RecipeActivity.rootLayout)
        set.connect(R.id.recycle, ConstraintSet.BOTTOM, RecipeActivity.bannerAd!!.id, ConstraintSet.TOP)
        set.applyTo(RecipeActivity.rootLayout)

        // Check interstitial counter
        if (counter.element >= activity.interstitialCount) {
            activity.openRecipeDetails()
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        super.onAdFailedToLoad(adError)
        activity.setInterstitialAd(null)
        // Both the view and the static reference are dropped, so later checks of bannerAd see
        // null.
        layout.removeView(RecipeActivity.bannerAd)
        RecipeActivity.bannerAd = null
        RecipeActivity.maxBannerAd = MaxAdView(activity.getString(R.string.appLovinBanner), activity.appContext)
        RecipeActivity.maxBannerAd!!.id = ViewCompat.generateViewId()
        // The height is AppLovin's adaptive banner height for this activity, converted from dp to
        // pixels, and the width fills the parent.
        val heightPx =
            AppLovinSdkUtils.dpToPx(hostActivity, MaxAdFormat.BANNER.getAdaptiveSize(hostActivity).height)
        RecipeActivity.maxBannerAd?.layoutParams =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx)
        RecipeActivity.maxBannerAd?.setExtraParameter("adaptive_banner", "true")
        RecipeActivity.maxBannerAd?.setLocalExtraParameter(
            "adaptive_banner_width",
            400
        )
        // addView replaces the FrameLayout params with ConstraintLayout.LayoutParams because
        // ConstraintLayout does not accept other param types, which is why the cast below
        // succeeds.
        layout.addView(RecipeActivity.maxBannerAd)

        val params = RecipeActivity.maxBannerAd!!
            .layoutParams as ConstraintLayout.LayoutParams

        // These lines pin the banner across the bottom of mainLayout, from start to end.
        params.startToStart = R.id.mainLayout
        params.endToEnd = R.id.mainLayout
        params.bottomToBottom = R.id.mainLayout

        // A fresh id replaces the one set earlier, and AppLovinBannerListener reads this latest id
        // when it anchors the list.
        RecipeActivity.maxBannerAd!!.id = ViewCompat.generateViewId()

        RecipeActivity.maxBannerAd!!.loadAd()
        // The same counter is passed on, so the interstitial threshold check carries over to the
        // AppLovin banner.
        RecipeActivity.maxBannerAd!!.setListener(AppLovinBannerListener(counter, activity))
    }
}
