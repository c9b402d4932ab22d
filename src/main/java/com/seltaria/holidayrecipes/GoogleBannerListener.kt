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

/**
 * Google banner listener. When the banner fails to load, it swaps in an AppLovin banner inside the
 * same ConstraintLayout.
 */
class GoogleBannerListener(private val counter: Ref.IntRef, private val activity: RecipeActivity, private val layout: ConstraintLayout, private val hostActivity: RecipeActivity) : AdListener() {
    override fun onAdLoaded() {
        val set = ConstraintSet()
        set.clone(RecipeActivity.rootLayoutCompanion)
        set.connect(R.id.recycle, ConstraintSet.BOTTOM, RecipeActivity.bannerAdCompanion!!.id, ConstraintSet.TOP)
        set.applyTo(RecipeActivity.rootLayoutCompanion)

        // Check interstitial counter
        if (counter.element >= activity.interstitialCount) {
            // At the threshold this opens recipe details, unlike the AppLovin listener, which
            // loads an interstitial.
            activity.openRecipeDetailsFromAdapter()
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        super.onAdFailedToLoad(adError)
        activity.setInterstitialAd(null)
        // Removes the Google banner and clears its companion reference so later code does not
        // constrain against it.
        layout.removeView(RecipeActivity.bannerAdCompanion)
        RecipeActivity.bannerAdCompanion = null
        RecipeActivity.maxBannerAdCompanion = MaxAdView(activity.getString(R.string.appLovinBanner), activity.appContext)
        RecipeActivity.maxBannerAdCompanion!!.id = ViewCompat.generateViewId()
        val heightPx =
            AppLovinSdkUtils.dpToPx(hostActivity, MaxAdFormat.BANNER.getAdaptiveSize(hostActivity).height)
        RecipeActivity.maxBannerAdCompanion?.layoutParams =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx)
        RecipeActivity.maxBannerAdCompanion?.setExtraParameter("adaptive_banner", "true")
        RecipeActivity.maxBannerAdCompanion?.setLocalExtraParameter(
            "adaptive_banner_width",
            400
        )
        // This result is computed but never used.
        RecipeActivity.maxBannerAdCompanion?.adFormat!!.getAdaptiveSize(
            400,
            activity.appContext
        ).height

        layout.addView(RecipeActivity.maxBannerAdCompanion)

        // Cast to ConstraintLayout.LayoutParams after addView, because addView swaps the
        // FrameLayout params for the parent's type.
        val params = RecipeActivity.maxBannerAdCompanion!!
            .layoutParams as ConstraintLayout.LayoutParams

        params.startToStart = R.id.mainLayout
        params.endToEnd = R.id.mainLayout
        params.bottomToBottom = R.id.mainLayout

        // The id is replaced a second time, and the constraint in AppLovinBannerListener uses
        // whichever id is set when the ad loads.
        RecipeActivity.maxBannerAdCompanion!!.id = ViewCompat.generateViewId()

        RecipeActivity.maxBannerAdCompanion!!.loadAd()
        // The listener is set after loadAd, so it only sees callbacks that arrive after this line.
        RecipeActivity.maxBannerAdCompanion!!.setListener(AppLovinBannerListener(counter, activity))
    }
}
