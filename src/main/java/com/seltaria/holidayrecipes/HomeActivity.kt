/*
 * Runs the app's home screen, which has a five-tab bar, a navigation drawer that slides in from
 * the end edge, bottom banner ads, and in-app purchase and rewarded-ad paths that switch those ads
 * off. onCreate runs the setup in order: tabs and the first HomeFragment, the shared recipe list,
 * the premium preferences, billing, the banner, the rate prompt, auth and the drawer; only then
 * does it act on the launching intent. Ad-free state is kept only in two preference files: a
 * purchase flag in "premium" and a reward timestamp in the reward file. isAdFree reads both before
 * any banner is loaded or shown, and disableAds and the reward callback hide the banners and drop
 * the tab bar back to the bottom edge. The tab bar's bottom margin follows bannerHeight, so it
 * sits just above whichever banner has loaded. The auth listener built in onCreate is attached
 * only between onStart and onStop, and it keeps local favorites in sync with the signed-in user's
 * cloud copy.
 */
package com.seltaria.holidayrecipes

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentTransaction
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import hotchemi.android.rate.AppRate
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessaging
import com.safedk.android.utils.Logger
import app.home.CartFragment
import app.home.ContentFragment
import app.home.FavoritesFragment
import app.home.HomeFragment
import app.home.ProfileFragment
import app.home.Recipe
import app.home.RecipeLoader
import app.home.RegisterFragment
import app.home.SearchCategoryFragment
import androidx.core.view.ViewCompat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit

class HomeActivity : AppCompatActivity(){

    /**
     * Preferences file "premium". Under purchaseKey it holds "1" once a no-ads purchase is found
     * and "" when a scan finds none. It is assigned in onCreate before initBillingClient and
     * setupBannerAd, because both reach isAdFree or the purchase scan, which read it.
     */
    private lateinit var premiumSettings: SharedPreferences
    private lateinit var auth: FirebaseAuth
    /**
     * AdMob banner created in setupBannerAd. If it fails to load it is removed from the layout and
     * set to null, and maxAdView takes its place. Every method that touches banners therefore
     * checks both fields.
     */
    private var adView: AdView? = null
    /**
     * AppLovin banner, created only as the fallback after the AdMob banner fails to load. Until
     * then it stays null.
     */
    private var maxAdView: MaxAdView? = null

    private var menu: Menu? = null
    /**
     * Day index taken from the launching intent's "dayRecipe" extra, 50 when the extra is absent.
     * setupTabs passes it to HomeFragment as "numDay", so it must be read before setupTabs runs.
     */
    private var dayRecipe = 0
    /**
     * The only in-app product this screen queries, buys and checks purchases against.
     */
    private val noAdsSku = "no_ads_app"
    /**
     * Name of the preferences file that stores the time of the last earned reward, under rewardKey
     * as a string of epoch milliseconds.
     */
    private val rewardID = "reward"
    private val rewardKey = "numbers"
    /**
     * Assigned only inside purchasesUpdatedListener, from the list the billing library delivers,
     * and read only there.
     */
    private lateinit var purchases: List<Purchase>
    /**
     * Product details keyed by product id, filled asynchronously by querySkuDetails. purchaseSku
     * cannot start a purchase until the matching entry has arrived here.
     */
    private val skuDetailsMap = HashMap<String, SkuDetails>()
    private var selectedTab = 4
    /**
     * True once either banner has reported a successful load. showBannerAds needs it, and
     * disableAds and the reward callback set it back to false.
     */
    private var adsLoaded = false
    /**
     * Built in setupNavigationDrawer during onCreate. onBackPressed and showDrawer rely on it.
     */
    private var navigationDrawer: Drawer? = null
    /** This activity's own tab bar; the setter is private so only this class can replace it. */
    var tabLayout: TabLayout? = null
        private set
    /**
     * Height in pixels of the banner that loaded last. It is used as the tab bar's bottom margin
     * so the tabs sit directly above the banner. Zero means no lift.
     */
    private var bannerHeight = 0
    /**
     * Reassigned from the reward file every time isRewardValid runs or a reward is earned, so it
     * is never read stale.
     */
    private lateinit var rewardSettings: SharedPreferences

    /**
     * Built and connected in initBillingClient. The connection is ended in onDestroy.
     */
    private lateinit var billingClient: BillingClient


    /**
     * Set only when a rewarded ad finishes loading, and cleared when a load fails.
     */
    private var rewardedAd: RewardedAd? = null

    /**
     * Handles purchase updates. When the result is OK and the list is non-null, it refreshes
     * product details, acknowledges each purchase and then scans the whole list for a purchased
     * no-ads item. Any other result, such as a cancelled purchase or a null list, leaves the
     * stored flag untouched.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult: BillingResult, list: MutableList<Purchase>? ->

            val responseCode = billingResult.responseCode
            if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {

                querySkuDetails()
                for (purchase in list) {
                    acknowledgePurchase(purchase)
                }
                purchases = list
                var foundNoAdsPurchase = false
                for (i in purchases.indices) {
                    // Only the PURCHASED state counts, so a pending no-ads purchase does not
                    // remove ads yet. disableAds runs once per matching purchase.
                    if (purchases[i].purchaseState == Purchase.PurchaseState.PURCHASED &&
                        purchases[i].skus.any { TextUtils.equals(noAdsSku, it) }
                    ) {
                        foundNoAdsPurchase = true
                        disableAds()
                    }
                }
                // No match in this update overwrites the flag with "". isAdFree then falls back to
                // the reward check alone.
                if (!foundNoAdsPurchase) {
                    val editor = premiumSettings.edit()
                    editor.putString(purchaseKey, "")
                    editor.apply()
                }
            }
        }
    /**
     * Built in initFirebaseAuth, added in onStart and removed in onStop. onCreate therefore has to
     * build it before the first onStart, and it does.
     */
    private lateinit var authListener: FirebaseAuth.AuthStateListener
    /**
     * The signed-in user as last reported by authListener, or null. openSendRecipe uses it to
     * decide whether the user may submit a recipe.
     */
    private var currentUser: FirebaseUser? = null
    /**
     * Shares its text with rewardKey, but the two keys live in different preference files
     * ("premium" and the reward file), so they do not collide.
     */
    private val purchaseKey = "numbers"
    /**
     * Holds this activity from construction onward. Every non-null assertion on it below therefore
     * succeeds.
     */
    private var context: Context? = this

    /**
     * Reads the cached in-app purchases synchronously once the billing setup reports OK. It
     * applies the same rule as purchasesUpdatedListener: a purchased no-ads item disables ads, and
     * if none is found the flag is cleared to "". A refund on the store side therefore turns ads
     * back on at the next launch.
     */
    private fun restorePurchases() {
        val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        var foundNoAdsPurchase = false
        for (i in purchasesResult.purchasesList!!) {
            if (i.purchaseState == Purchase.PurchaseState.PURCHASED &&
                i.skus.any { TextUtils.equals(noAdsSku, it) }
            ) {
                foundNoAdsPurchase = true
                disableAds()
            }
        }
        if (!foundNoAdsPurchase) {
            val editor = premiumSettings.edit()
            editor.putString(purchaseKey, "")
            editor.apply()
        }
    }

    /**
     * Back handling goes in this order. An open drawer is closed. Off the Home tab, one entry is
     * popped when there are more than one, and the Home tab is selected. On the Home tab, exactly
     * two entries reset to the base entry, more than two pop one entry, and the base state needs
     * two presses within SNACKBAR_SHOWING_INTERVAL to leave the activity.
     */
    override fun onBackPressed() {

        if (navigationDrawer != null) {
            if (navigationDrawer!!.isDrawerOpen) {
                navigationDrawer!!.closeDrawer()
                return
            }
        }

        // Tab 0 is always Home, because setupTabs creates the tabs in a fixed order.
        val tab: TabLayout.Tab = tabLayout!!.getTabAt(0)!!

        val homeSelected = tab.isSelected

        if (!homeSelected) {
            // The count check keeps the first "home" entry, committed in setupTabs, from being
            // popped here.
            if (supportFragmentManager.backStackEntryCount > 1) {
                super.onBackPressed()
            }
            // Selecting tab 0 fires onTabSelected, which re-attaches the tagged home fragment.
            tabLayout!!.getTabAt(0)!!.select()
        } else {
            val backStack = supportFragmentManager.backStackEntryCount

            // With two entries, selectTab pops back to the entry with id 0 and re-tints the Home
            // tab instead of leaving one screen at a time.
            if (backStack == 2) {
                selectTab(tabLayout!!.getTabAt(0)!!)
            } else {
                if (supportFragmentManager.backStackEntryCount > 2) {
                    super.onBackPressed()
                } else {
                    // Worked case: lastBackPressMillis starts at 0, so the first press shows the
                    // snackbar and stores, for example, t=10000. A press at t=11500 passes,
                    // because 10000 + 2000 > 11500. A press at t=12500 fails and shows the
                    // snackbar again.
                    if (lastBackPressMillis + SNACKBAR_SHOWING_INTERVAL > System.currentTimeMillis()) {
                        // if no rate dialog
                        if (!AppRate.showRateDialogIfMeetsConditions(this)) {
                            supportFragmentManager.popBackStack()
                            super.onBackPressed()
                        }
                    } else {
                        showSnackbar(getString(R.string.tap_agan))
                    }
                    // Stored after every press in this branch, including a press that exits, so
                    // each snackbar opens a fresh two-second window.
                    lastBackPressMillis = System.currentTimeMillis()
                }
            }
        }
    }


    /**
     * Only logs a failure; the token is not read, stored or sent anywhere.
     */
    private fun onFcmToken(task: Task<*>) {
        if (!task.isSuccessful) {
            Log.w("", "Fetching FCM registration token failed", task.exception)
            return
        }
    }

    /**
     * Shows whichever banner exists and lifts the tab bar by bannerHeight. Nothing happens when
     * the user is ad-free or no banner has loaded yet, so calling this before a load finishes is
     * harmless.
     */
    private fun showBannerAds() {
        if (!isAdFree() && adsLoaded) {

            if (maxAdView != null) {
                maxAdView?.visibility = View.VISIBLE
                val params = tabLayout!!.layoutParams as ConstraintLayout.LayoutParams
                params.setMargins(0, 0, 0, bannerHeight)
                tabLayout!!.layoutParams = params
            }

            if (adView != null) {
                adView?.visibility = View.VISIBLE
                val params = tabLayout!!.layoutParams as ConstraintLayout.LayoutParams
                params.setMargins(0, 0, 0, bannerHeight)
                tabLayout!!.layoutParams = params
            }

        }
    }

    /**
     * Requests details for the single no-ads product. The callback runs later and stores each
     * result in skuDetailsMap under its product id. A non-OK response leaves the map as it was, so
     * an earlier successful lookup survives a failed refresh.
     */
    fun querySkuDetails() {
        val skuList = ArrayList<String>()
        skuList.add(noAdsSku)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                for (skuDetails in skuDetailsList!!) {

                    val sku = skuDetails.sku
                    skuDetailsMap[sku] = skuDetails
                }
            }
        }
    }

    /**
     * Acknowledges only purchases that are completed and not yet acknowledged, so repeated updates
     * for the same purchase do nothing. Play Billing refunds purchases left unacknowledged for
     * three days. The result callback is empty, so a failed acknowledgement is not retried here.
     */
    fun acknowledgePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
            billingClient.acknowledgePurchase(acknowledgePurchaseParams.build()) { }
        }
    }

    /**
     * Left-pads the value with zeros to six characters. Five guarded prepends bring any value of
     * one to five characters up to exactly six, and longer values pass through unchanged. In the
     * non-excluded languages, a result not starting with "5" then has its first "0" turned into
     * "5". Worked case in English: "123" becomes "000123" and then "500123". In "ru" it stays
     * "000123". "654321" has no zero and is returned as is.
     */
    fun padRecipeNumber(value: String): String {
        var paddedValue = value
        val language = Locale.getDefault().language
        if (paddedValue.length < 6) {
            paddedValue = "0$paddedValue"
        }
        if (paddedValue.length < 6) {
            paddedValue = "0$paddedValue"
        }
        if (paddedValue.length < 6) {
            paddedValue = "0$paddedValue"
        }
        if (paddedValue.length < 6) {
            paddedValue = "0$paddedValue"
        }
        if (paddedValue.length < 6) {
            paddedValue = "0$paddedValue"
        }
        // outside these languages the recipe number starts with 5
        return if (language != "uk" && language != "ru" && language != "kk" && language != "az"
            && language != "be" && !paddedValue.startsWith("5")
        ) {
            Regex("0").replaceFirst(paddedValue, "5")
        } else {
            paddedValue
        }
    }

    /**
     * Ends the billing connection and destroys whichever banner view is still referenced, before
     * the activity itself is torn down.
     */
    public override fun onDestroy() {
        billingClient.endConnection()
        adView?.destroy()
        maxAdView?.destroy()
        super.onDestroy()
    }

    /**
     * Pauses the AdMob banner and stops AppLovin auto-refresh while the activity is not in the
     * foreground. onResume undoes both.
     */
    override fun onPause() {
        adView?.pause()
        maxAdView?.stopAutoRefresh()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
        maxAdView?.startAutoRefresh()
    }

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // Must run before setupTabs, which reads dayRecipe when it builds the first HomeFragment.
        dayRecipe = intent.getIntExtra("dayRecipe", 50)

        // Runs first because nearly every later step, including the banner callbacks and the
        // intent handling below, reaches for tabLayout.
        setupTabs()

        // Replaces the shared companion list with a fresh load. openRecipe and the recipe-number
        // matching below index into it.
        recipeList = RecipeLoader(context!!).load()

        premiumSettings = getSharedPreferences("premium", Context.MODE_PRIVATE)

        // Billing callbacks can call disableAds, which writes premiumSettings and changes the tab
        // bar margin, so both must already exist.
        initBillingClient()

        setupBannerAd()

        setupRateDialog()

        initFirebaseAuth()

        setupNavigationDrawer()

        // An action of "favorites" or "shoppingCart" jumps straight to tab 1 or 3. showAdsPending
        // is set so the banner listeners know a show was requested while the ad was still loading.
        when (intent.action) {
            "favorites" -> {
                showAdsPending = true
                tabLayout!!.getTabAt(1)!!.select()
            }
            "shoppingCart" -> {
                showAdsPending = true
                tabLayout!!.getTabAt(3)!!.select()
            }
        }

        FirebaseMessaging.getInstance().token.addOnCompleteListener { task -> onFcmToken(task) }

        // open the recipe passed in the intent
        var numOpenRecipe = ""
        if (intent.getStringExtra("numOpenRecipe") != null) {
            numOpenRecipe = intent.getStringExtra("numOpenRecipe")!!
        }

        if (numOpenRecipe.isNotEmpty()) {

            // The extra's first character is replaced with "0" before padding, so its leading
            // digit is ignored. Worked case in English: "512" becomes "012", is padded to "000012"
            // and then becomes "500012", which equals the padded form of recipe number 12. Every
            // matching recipe is opened, since the loop does not stop at the first match.
            var paddedNumOpenRecipe: String = numOpenRecipe.replaceRange(0, 1, "0").toString()

            for (i in recipeList.indices) {
                if (padRecipeNumber(recipeList[i].number.toString())
                    ==
                    padRecipeNumber(paddedNumOpenRecipe)
                ) {
                    // Opens by the recipe's position field, which openRecipe uses as an index into
                    // recipeList.
                    openRecipe(recipeList[i].position)
                }
            }
        }

        val appUpdateManager = AppUpdateManagerFactory.create(context!!)

        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        val requestCode = 0

        // Asks for a flexible in-app update only when one is available, the flexible type is
        // allowed, and the staleness is exactly 3 days. Staleness of 2 or 4 days, or null, makes
        // no request, so the prompt appears on that one day only.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                &&
                // checks that the platform will allow the specified type of update
                appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
            ) {
                val stalenessDays = appUpdateInfo.clientVersionStalenessDays()
                if (stalenessDays != null) {
                    if (stalenessDays == 3) {
                        // Request the update.
                        appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.FLEXIBLE,
                            // The current activity making the update request.
                            this,
                            // Include a request code to later monitor this update request.
                            requestCode
                        )
                    }
                }
            }
        }
    }

    /**
     * Creates the billing client with purchasesUpdatedListener and pending purchases enabled, then
     * connects. Only an OK setup triggers the detail lookup and the purchase restore. A failed
     * setup or a later disconnect changes nothing here, and no reconnect is attempted.
     */
    private fun initBillingClient() {

        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    querySkuDetails()
                    restorePurchases()
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    /**
     * A reward stays valid for 24 hours after it was earned. Worked case: stored 1000 and now
     * 3,601,000 give millisLeft = 86,400,000 − 3,600,000 = 82,800,000, which is above 0, so the
     * result is true. A missing key or a string of one character or fewer counts as no reward.
     */
    private fun isRewardValid(): Boolean {
        val currentTimeRewardSettings = System.currentTimeMillis()
        rewardSettings = getSharedPreferences(rewardID, Context.MODE_PRIVATE)
        val lastTimeRewardSettings: String = if (rewardSettings.contains(rewardKey)) {
            rewardSettings.getString(rewardKey, "")!!
        } else {
            ""
        }

        if (lastTimeRewardSettings.length > 1) {

            val millisLeft: Long =
                TimeUnit.DAYS.toMillis(1) - (currentTimeRewardSettings - lastTimeRewardSettings.toLong())

            if (millisLeft > 0) {
                return true
            }
        }
        return false
    }

    /**
     * The purchase flag decides first: any non-empty value means ad-free. When the flag is missing
     * or "", the result falls back to isRewardValid. So a no-ads purchase or a reward from the
     * last 24 hours each switches banners off.
     */
    private fun isAdFree(): Boolean {
        var textPremiumSettings: CharSequence? = ""
        if (premiumSettings.contains(purchaseKey)) {
            textPremiumSettings = premiumSettings.getString(purchaseKey, "")
        }
        if (textPremiumSettings != null && textPremiumSettings.isEmpty() && isRewardValid()) {
            textPremiumSettings = "1"
        }
        return textPremiumSettings!!.length > 0
    }

    /**
     * Builds the end-side drawer with six fixed items. Their order (share, rate, no ads, theme,
     * other apps, write to us) is the position numbering that the click listener below relies on.
     */
    private fun setupNavigationDrawer() {
        val density: Float = this.resources.displayMetrics.density

        // The Int multiply and divide run before the Float divide. Worked case: 1080 px at density
        // 3 gives 1080 × 11 = 11880, 11880 / 15 = 792, and 792 / 3.0 = 264 dp, about eleven
        // fifteenths of the screen.
        val dpWidth: Int = (this.resources.displayMetrics.widthPixels * 11 /
                15 /
                density).toInt()

        val customFont = ResourcesCompat.getFont(context!!, R.font.open_sans)

        navigationDrawer = DrawerBuilder()
            .withActivity(this)
            .withSliderBackgroundColor(ContextCompat.getColor(this, R.color.whiteBackgroundMain))
            .withDrawerGravity(Gravity.END)
            .withDisplayBelowStatusBar(true)
            .withTranslucentStatusBar(false)
            .withDrawerWidthDp(dpWidth)
            .addDrawerItems(
                PrimaryDrawerItem().withName(R.string.shareApp).withTypeface(customFont).withIcon(R.drawable.outline_share_black_24).withIconTintingEnabled(true)
                    .withIconColorRes(R.color.tintForIcon).withTextColor(ContextCompat.getColor(this, R.color.text87)).withSelectable(false),
                PrimaryDrawerItem().withName(R.string.rate_app).withTypeface(customFont).withIcon(R.drawable.ic_rate_app).withIconTintingEnabled(true)
                    .withIconColorRes(R.color.tintForIcon).withTextColor(ContextCompat.getColor(this, R.color.text87)).withSelectable(false),
                PrimaryDrawerItem().withName(R.string.buyNoAds).withTypeface(customFont).withIcon(R.drawable.ic_off_ads).withIconTintingEnabled(true)
                    .withIconColorRes(R.color.tintForIcon).withTextColor(ContextCompat.getColor(this, R.color.text87)).withSelectable(false),
                PrimaryDrawerItem().withName(R.string.theme).withTypeface(customFont).withIcon(R.drawable.ic_theme).withIconTintingEnabled(true)
                    .withIconColorRes(R.color.tintForIcon).withTextColor(ContextCompat.getColor(this, R.color.text87)).withSelectable(false),
                PrimaryDrawerItem().withName(R.string.other_app).withTypeface(customFont).withIcon(R.drawable.ic_other_apps).withIconTintingEnabled(true)
                    .withIconColorRes(R.color.tintForIcon).withTextColor(ContextCompat.getColor(this, R.color.text87)).withSelectable(false),
                PrimaryDrawerItem().withName(R.string.writeToUs).withTypeface(customFont).withIcon(R.drawable.ic_contact_us).withIconTintingEnabled(true)
                    .withIconColorRes(R.color.tintForIcon).withTextColor(ContextCompat.getColor(this, R.color.text87)).withSelectable(false)
            )
            .withOnDrawerListener(object : Drawer.OnDrawerListener {
                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                    // move the main content along with the drawer
                    val moveFactor = drawerView.width * slideOffset
                    // Worked case: a 792 px drawer half open (offset 0.5) shifts the main layout
                    // by −396 px. Because the drawer comes from the end edge, the content slides
                    // away from it in step.
                    findViewById<ConstraintLayout>(R.id.mainLayout).translationX = -moveFactor
                }

                override fun onDrawerClosed(drawerView: View) {
                }

                override fun onDrawerOpened(drawerView: View) {
                }
            })
            .withOnDrawerItemClickListener(object : Drawer.OnDrawerItemClickListener {
                // Positions match the order of the items added above. Every item except the theme
                // item needs an active network and shows the no-connection snackbar otherwise.
                // Returning false leaves the library's default handling of the click in place.
                override fun onItemClick(view: View?, position: Int, drawerItem: IDrawerItem<*, *>): Boolean {
                    // remove ads
                    if (position == 2) {
                        val connectivityManager =
                            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        val activeNetworkInfo = connectivityManager.activeNetworkInfo
                        if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                            showRemoveAdsDialog()
                        } else {
                            showSnackbar(getString(R.string.noInternetConnection))
                        }
                    }
                    // rate the app
                    if (position == 1) {
                        val connectivityManager =
                            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        val activeNetworkInfo = connectivityManager.activeNetworkInfo
                        if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                            // API 21 and above try the in-app review flow. If launching it fails,
                            // the store page opens instead, through the market scheme first and
                            // the web address when no app handles that scheme. If the review
                            // request itself fails, nothing opens.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                val manager = ReviewManagerFactory.create(context!!)
                                val request = manager.requestReviewFlow()
                                request.addOnCompleteListener { request ->
                                    if (request.isSuccessful) {
                                        val reviewInfo = request.result
                                        val flow = manager.launchReviewFlow(this@HomeActivity, reviewInfo)
                                        flow.addOnCompleteListener { }
                                        flow.addOnFailureListener {
                                            try {
                                                startActivityLogged(
                                                    this@HomeActivity,
                                                    Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse("market://details?id=$packageName")
                                                    )
                                                )
                                            } catch (e: ActivityNotFoundException) {
                                                startActivityLogged(
                                                    this@HomeActivity,
                                                    Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                                                    )
                                                )
                                            }
                                        }
                                    }
                                }
                            } else {
                                try {
                                    startActivityLogged(
                                        this@HomeActivity,
                                        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                                    )
                                } catch (e: ActivityNotFoundException) {
                                    startActivityLogged(
                                        this@HomeActivity,
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                                        )
                                    )
                                }
                            }
                        } else {
                            showSnackbar(getString(R.string.noInternetConnection))
                        }
                    }
                    // dark theme
                    if (position == 3) {
                        showDarkThemeDialog()
                    }
                    // other apps
                    if (position == 4) {
                        val connectivityManager =
                            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        val activeNetworkInfo = connectivityManager.activeNetworkInfo
                        if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                            try {
                                startActivityLogged(
                                    this@HomeActivity,
                                    Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample Publisher"))
                                )
                            } catch (e: ActivityNotFoundException) {
                                startActivityLogged(
                                    this@HomeActivity,
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")
                                    )
                                )
                            }
                        } else {
                            showSnackbar(getString(R.string.noInternetConnection))
                        }
                    }
                    // write to us
                    if (position == 5) {
                        val connectivityManager =
                            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        val activeNetworkInfo = connectivityManager.activeNetworkInfo
                        if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                            sendEmail()
                        } else {
                            showSnackbar(getString(R.string.noInternetConnection))
                        }
                    }
                    // share the app
                    if (position == 0) {
                        val connectivityManager =
                            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        val activeNetworkInfo = connectivityManager.activeNetworkInfo
                        if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                            shareApp()
                        } else {
                            showSnackbar(getString(R.string.noInternetConnection))
                        }
                    }
                    return false
                }
            })
            .build()

        // Clears the selection so no item stays highlighted after a click. The transparent scrim
        // leaves the content undimmed while it slides beside the drawer.
        navigationDrawer!!.setSelection(-1L)
        navigationDrawer!!.drawerLayout.setScrimColor(ContextCompat.getColor(this, android.R.color.transparent))
        navigationDrawer!!.drawerLayout.drawerElevation = resources.getDimension(R.dimen.size2dp)
    }

    /**
     * Sets up two-way favorites sync under Favorites/<uid> for each signed-in user, using
     * "numbers" in "myfavoritesnew" as the local copy. A non-empty cloud value overwrites the
     * local copy. An empty cloud value is filled from the local copy, if one exists. Nothing
     * happens while no user is signed in.
     */
    private fun initFirebaseAuth() {
        auth = FirebaseAuth.getInstance()

        val sharedPreferences = getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE)

        val database = FirebaseDatabase.getInstance().reference

        val favoritesKey = "numbers"

        authListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            currentUser = firebaseAuth.currentUser
            if (currentUser != null) {

                val updateUserFav = database.child("Favorites").child(
                    currentUser!!.uid
                )
                // keepSynced keeps this node cached and refreshed locally, so onDataChange can
                // fire from cache while offline.
                updateUserFav.keepSynced(true)
                updateUserFav.addValueEventListener(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        if (dataSnapshot.value != null && dataSnapshot.value!!.toString().length > 0) {
                            val cloudFavorites = dataSnapshot.value!!.toString()
                            val editor = sharedPreferences.edit()
                            editor.putString(favoritesKey, cloudFavorites)
                            editor.apply()
                            return
                        }
                        // Reached only when the cloud value is null or empty. Worked case: a first
                        // sign-in with local favorites "3,7" and no cloud node uploads "3,7", and
                        // the next onDataChange then writes that same value back locally.
                        if (sharedPreferences.contains(favoritesKey)) {
                            val localFavorites = sharedPreferences.getString(favoritesKey, "")
                            updateUserFav.setValue(localFavorites)
                        }
                    }

                    override fun onCancelled(databaseError: DatabaseError) {}
                })
            }
        }
    }

    /**
     * Time of the last back press in the base Home state. Starting at 0 makes the first such press
     * always show the snackbar.
     */
    private var lastBackPressMillis: Long = 0
    /**
     * Set when the activity opens on Favorites or Cart, and cleared by a banner load listener once
     * it acts on it.
     */
    private var showAdsPending = false


    /**
     * Offers the two ways to remove ads. With the purchase option checked it starts the billing
     * flow. Otherwise it loads a rewarded ad, or shows a snackbar if a reward is still active. The
     * dialog closes in every OK case.
     */
    private fun showRemoveAdsDialog() {
        val dialog = Dialog(context!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawableResource(R.drawable.transparent)
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_no_ads)
        dialog.setCancelable(true)
        val buttonCancel = dialog.findViewById<Button>(R.id.buttonCancel)
        val buttonOk = dialog.findViewById<Button>(R.id.buttonOk)
        val radioChoosed = dialog.findViewById<RadioButton>(R.id.radioChoosed)
        buttonCancel.setOnClickListener { dialog.dismiss() }
        buttonOk.setOnClickListener {
            if (radioChoosed.isChecked) {
                purchaseSku(noAdsSku)
                dialog.dismiss()
            } else {
                if (!isRewardValid()) {
                    loadRewardedAd()
                } else {
                    showSnackbar(getString(R.string.alreadyHaveNoAds))
                }
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * Does nothing when the product's details have not arrived yet, for example before billing
     * setup finishes or after a failed lookup, so the tap has no visible effect.
     */
    private fun purchaseSku(sku: String) {
        val skuDetails = skuDetailsMap[sku]
        if (skuDetails != null) {

            val flowPurchaseParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()

            billingClient.launchBillingFlow(this, flowPurchaseParams)
        }
    }
    /**
     * A reward of type "coins" or "reward" stores the current time, which makes isAdFree true for
     * the next 24 hours. It then hides and destroys the banners, drops the tab bar back to the
     * bottom, and sets adsLoaded to false so showBannerAds cannot re-show them. Other reward types
     * change nothing.
     */
    private fun showRewardedAd() {
        if (rewardedAd != null) {
            rewardedAd!!.show(this, OnUserEarnedRewardListener { rewardItem ->
                val type = rewardItem.type
                if (type == "coins" || type == "reward") {
                    val currentTimeRewardSettings = System.currentTimeMillis()
                    rewardSettings = getSharedPreferences(rewardID, Context.MODE_PRIVATE)
                    val editor = rewardSettings.edit()
                    editor.putString(
                        rewardKey,
                        currentTimeRewardSettings.toString()
                    )
                    editor.apply()

                    // Hide and destroy banner ads
                    if (maxAdView != null) {
                        maxAdView?.visibility = View.GONE
                        maxAdView?.destroy()
                    }

                    if (adView != null) {
                        adView?.visibility = View.GONE
                        adView?.destroy()
                    }

                    val params = tabLayout!!.layoutParams as ConstraintLayout.LayoutParams
                    params.setMargins(0, 0, 0, 0)
                    tabLayout!!.layoutParams = params

                    adsLoaded = false

                    showSnackbar(getString(R.string.adsOff))
                }
            })
        }
    }

    /**
     * Attaches the snackbar to mainLayout, so every message on this screen uses the same anchor.
     */
    private fun showSnackbar(text: String) {
        val contextView = findViewById<ConstraintLayout>(R.id.mainLayout)
        val snackbar: Snackbar = Snackbar.make(contextView!!, text, Snackbar.LENGTH_SHORT)
        snackbar.show()
    }

    /**
     * Loads a rewarded ad on demand and shows it as soon as it arrives. A failed load clears
     * rewardedAd and shows the library's error message to the user.
     */
    private fun loadRewardedAd() {
        val adRequest = AdRequest.Builder().build()

        RewardedAd.load(this, getString(R.string.reward_ad), adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    rewardedAd = null
                    showSnackbar(adError.message)
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                    if (rewardedAd != null) {
                        showRewardedAd()
                    }
                }
            })
    }

    /**
     * Shares the store link as plain text and as HTML, logs a "share_app" analytics event, and
     * then opens a chooser. If the launch throws ActivityNotFoundException, the user sees the
     * share-error snackbar.
     */
    private fun shareApp(){
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        val sharingText = getText(R.string.invitation_message).toString() + "\n\n"
        shareIntent.putExtra(
            Intent.EXTRA_TEXT,
            sharingText + "http://play.google.com/store/apps/details?id=" + packageName
        )
        shareIntent.putExtra(
            Intent.EXTRA_HTML_TEXT,
            Html.fromHtml("<p><b>$sharingText</b></p><a> http://play.google.com/store/apps/details?id=$packageName</a>")
        )

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name_second))

        val firebaseAnalytics: FirebaseAnalytics = Firebase.analytics
        try {
            val params = Bundle()
            params.putString("item_id", "share_app")
            params.putString("content_type", "app")

            firebaseAnalytics.logEvent("share_app", params)

            startActivityLogged(
                this,
                Intent.createChooser(
                    shareIntent,
                    getText(R.string.invitation_title)
                )
            )
        } catch (e: ActivityNotFoundException) {
            showSnackbar(getString(R.string.textShareError))
        }
    }

    /**
     * Sizes an anchored adaptive banner to the full screen width in dp. Worked case: 1080 px at
     * density 2.625 gives 411 dp.
     */
    private val adSize: AdSize
        get() {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            val adWidth = (outMetrics.widthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    /**
     * Writes "1" to the purchase flag so isAdFree stays true across launches. It then hides and
     * destroys any banner, resets the tab bar margin to 0 and clears adsLoaded. The destroyed
     * views stay referenced, but showBannerAds will not show them because isAdFree now returns
     * true.
     */
    private fun disableAds() {
        val editor = premiumSettings.edit()
        editor.putString(purchaseKey, "1")
        editor.apply()

        // Hide and destroy banner ads
        if (maxAdView != null) {
            maxAdView?.visibility = View.GONE
            maxAdView?.destroy()
        }

        if (adView != null) {
            adView?.visibility = View.GONE
            adView?.destroy()
        }

        val params = tabLayout!!.layoutParams as ConstraintLayout.LayoutParams
        params.setMargins(0, 0, 0, 0)
        tabLayout!!.layoutParams = params

        adsLoaded = false
    }

    override fun onStart() {
        super.onStart()
        // Registered only while the activity is started, so favorites sync and currentUser updates
        // stop in the background.
        auth.addAuthStateListener(authListener)
    }

    override fun onStop() {
        super.onStop()
        auth.removeAuthStateListener(authListener)
    }

    /**
     * Adds an AdMob banner pinned to the bottom, left and right of mainLayout and keeps it hidden
     * until it loads. It is loaded only when the user is not ad-free. If that load fails, the
     * banner is replaced by an AppLovin banner with the same constraints. Whichever banner loads
     * then sets adsLoaded and bannerHeight, becomes visible and lifts the tab bar.
     */
    private fun setupBannerAd() {
        val adContainerView = findViewById<ConstraintLayout>(R.id.mainLayout)

        adView = AdView(this)
        adView!!.id = ViewCompat.generateViewId()

        if (adContainerView != null) {
            adContainerView.addView(adView)

            val constraint = ConstraintSet()
            // Cloning the current constraints before connecting the new view keeps the constraints
            // the layout already has when applyTo runs.
            constraint.clone(adContainerView)
            constraint.connect(adView!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
            constraint.connect(adView!!.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
            constraint.connect(adView!!.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
            constraint.applyTo(adContainerView)

            adView!!.adUnitId = getString(R.string.banner_home)
            adView!!.adSize = adSize


            adView!!.visibility = View.GONE

            if (!isAdFree()) {
                // Load a banner ad.
                val adRequest = AdRequest.Builder().build()
                adView!!.loadAd(adRequest)


                adView!!.adListener = object : AdListener() {
                    override fun onAdFailedToLoad(p0: LoadAdError) {

                        // Removing the view and nulling the field routes later banner calls
                        // (pause, resume, reload, show) to maxAdView alone.
                        adContainerView.removeView(adView)
                        adView = null

                        maxAdView = MaxAdView(getString(R.string.appLovinBanner), context)

                        maxAdView!!.id = ViewCompat.generateViewId()

                        val heightPx: Int = resources.getDimensionPixelSize(R.dimen.banner_height)

                        // Stretch to the width of the screen for banners to be fully functional
                        val width = ViewGroup.LayoutParams.MATCH_PARENT
                        // The view sits inside a ConstraintLayout, so FrameLayout params carry
                        // only width and height here. Positioning comes from the ConstraintSet
                        // below.
                        maxAdView!!.layoutParams = FrameLayout.LayoutParams(width, heightPx)

                        if (adContainerView != null) {
                            adContainerView.addView(maxAdView)

                            val constraint = ConstraintSet()
                            constraint.clone(adContainerView)
                            constraint.connect(maxAdView!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
                            constraint.connect(maxAdView!!.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
                            constraint.connect(maxAdView!!.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
                            constraint.applyTo(adContainerView)

                            // Hide the banner until it is explicitly asked to be shown
                            maxAdView!!.visibility = View.GONE

                            // Checked again because a purchase or a reward may have arrived while
                            // the AdMob request was failing.
                            if (!isAdFree()) {

                                maxAdView!!.loadAd()

                                maxAdView!!.setListener(object : MaxAdViewAdListener {
                                    override fun onAdLoaded(maxAd: MaxAd) {

                                        adsLoaded = true


                                        val size: AppLovinSdkUtils.Size = maxAd.size

                                        val display = windowManager.defaultDisplay
                                        val outMetrics = DisplayMetrics()
                                        display.getMetrics(outMetrics)
                                        val density = outMetrics.density

                                        val height = size.height
                                        // Converts the ad's height from dp to pixels. Worked case:
                                        // 50 dp at density 3 gives 150 px of bottom margin for the
                                        // tab bar.
                                        bannerHeight = (height * density).toInt()

                                        maxAdView!!.visibility = View.VISIBLE

                                        val params = tabLayout!!.layoutParams as ConstraintLayout.LayoutParams
                                        params.setMargins(0, 0, 0, bannerHeight)
                                        tabLayout!!.layoutParams = params

                                        if (maxAdView!!.visibility
                                            ==
                                            View.INVISIBLE
                                            &&
                                            showAdsPending
                                        ) {
                                            showAdsPending = false
                                            showBannerAds()
                                        }

                                    }

                                    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {

                                    }

                                    override fun onAdDisplayed(maxAd: MaxAd) {
                                    }

                                    override fun onAdHidden(maxAd: MaxAd) {
                                    }

                                    override fun onAdClicked(maxAd: MaxAd) {
                                    }

                                    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {

                                    }

                                    override fun onAdExpanded(maxAd: MaxAd) {
                                    }

                                    override fun onAdCollapsed(maxAd: MaxAd) {

                                    }
                                })
                            }
                        }
                        super.onAdFailedToLoad(p0)
                    }

                    override fun onAdLoaded() {

                        adsLoaded = true

                        val adSize: AdSize = adView!!.adSize!!
                        // Same margin rule as the fallback banner: the tab bar is lifted by the
                        // ad's height in pixels, so it never sits behind the banner.
                        bannerHeight = adSize.getHeightInPixels(context!!)

                        adView!!.visibility = View.VISIBLE

                        val params = tabLayout!!.layoutParams as ConstraintLayout.LayoutParams
                        params.setMargins(0, 0, 0, bannerHeight)
                        tabLayout!!.layoutParams = params

                        if (adView!!.visibility
                            ==
                            View.INVISIBLE
                            &&
                            showAdsPending
                        ) {
                            showAdsPending = false
                            showBannerAds()
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates five tabs with custom views: Home, Favorites, Search, Cart and Profile, in that
     * position order. Home starts tinted active and the others inactive. It commits the first
     * HomeFragment, then installs the listener that swaps fragments into the container.
     */
    private fun setupTabs() {
        tabLayout = findViewById(R.id.tabs)

        tabLayout!!.addTab(tabLayout!!.newTab())
        tabLayout!!.addTab(tabLayout!!.newTab())
        tabLayout!!.addTab(tabLayout!!.newTab())
        tabLayout!!.addTab(tabLayout!!.newTab())
        tabLayout!!.addTab(tabLayout!!.newTab())

        //-------------------Tab 1 Home-------------------
        var tabOne = View.inflate(context, R.layout.custom_tab, null)

        tabOne.findViewById<TextView>(R.id.text).setText(R.string.textHome)
        val requestBuilder = Glide.with(context!!).load(R.drawable.ic_home_tabbar)
        val options = RequestOptions().fitCenter().dontAnimate()
        requestBuilder.apply(options.diskCacheStrategy(DiskCacheStrategy.ALL)).into(tabOne.findViewById<ImageView>(R.id.icon))

        tabOne.findViewById<TextView>(R.id.text)
            .setTextColor(ContextCompat.getColor(context!!, R.color.tabActiveColor))
        tabOne.findViewById<ImageView>(R.id.icon).setColorFilter(
            ContextCompat.getColor(
                context!!,
                R.color.tabActiveColor
            )
        )
        tabLayout!!.getTabAt(0)!!.setCustomView(tabOne)

        //-------------------Tab 2 Favorites-------------------
        var tabTwo = View.inflate(context, R.layout.custom_tab, null)

        tabTwo.findViewById<TextView>(R.id.text).setText(R.string.textFavMain)

        val iconTwo = tabTwo.findViewById<ImageView>(R.id.icon)
        Glide.with(context!!).load(R.drawable.ic_favorites_tabbar).apply(RequestOptions().fitCenter()).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(iconTwo)

        iconTwo.setColorFilter(
            ContextCompat.getColor(
                context!!, R.color.iconOnNavigationBar
            )
        )
        tabLayout!!.getTabAt(1)!!.setCustomView(tabTwo)

        //-------------------Tab 3 Search-------------------
        var tabThree = View.inflate(context, R.layout.custom_tab, null)

        tabThree.findViewById<TextView>(R.id.text).setText(R.string.titleSearch)
        val iconThree = tabThree.findViewById<ImageView>(R.id.icon)
        Glide.with(context!!).load(R.drawable.ic_search_tabbar)
            .apply(RequestOptions().dontAnimate().fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL))
            .into(iconThree)
        iconThree.setColorFilter(
            ContextCompat.getColor(
                context!!,
                R.color.iconOnNavigationBar
            )
        )
        tabLayout!!.getTabAt(2)!!.setCustomView(tabThree)

        //-------------------Tab 4 Cart-------------------
        var tabFour = View.inflate(context, R.layout.custom_tab, null)

        tabFour.findViewById<TextView>(R.id.text).setText(R.string.textCart)
        val iconFour = tabFour.findViewById<ImageView>(R.id.icon)
        Glide.with(context!!).load(R.drawable.ic_shopping_tabbar)
            .apply(RequestOptions().fitCenter().dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL))
            .into(iconFour)
        iconFour.setColorFilter(
            ContextCompat.getColor(
                context!!,
                R.color.iconOnNavigationBar
            )
        )
        tabLayout!!.getTabAt(3)!!.setCustomView(tabFour)

        //-------------------Tab 5 Profile-------------------
        var tabFive = View.inflate(context, R.layout.custom_tab, null)

        tabFive.findViewById<TextView>(R.id.text).setText(R.string.textProfile)
        val iconFive = tabFive.findViewById<ImageView>(R.id.icon)
        Glide.with(context!!).load(R.drawable.ic_profile_tabbar)
            .apply(RequestOptions().fitCenter().dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL))
            .into(iconFive)
        iconFive.setColorFilter(
            ContextCompat.getColor(
                context!!,
                R.color.iconOnNavigationBar
            )
        )
        tabLayout!!.getTabAt(4)!!.setCustomView(tabFive)

        // show Home Fragment at starting
        val homeFragment = HomeFragment()
        val bundle = Bundle()
        bundle.putInt("numDay", dayRecipe)
        homeFragment.arguments = bundle
        // This is the base back-stack entry. onBackPressed's counts and the popBackStack(0, 0)
        // calls all assume it stays at the bottom.
        supportFragmentManager.beginTransaction().replace(R.id.container, homeFragment, "home")
            .addToBackStack("home").commit()

        //Tab selected
        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            // Maps the tab position to the fragment it shows. Only a fresh Home fragment is added
            // to the back stack. Every other tab replaces the container content in place.
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 -> {
                        selectTab(tab)

                        selectedTab = 4

                        // Reuses the fragment tagged "home" when it still exists, without a new
                        // back-stack entry. Otherwise it commits the homeFragment created above
                        // under the same tag.
                        if (supportFragmentManager.findFragmentByTag("home") != null) {
                            val fragment = supportFragmentManager
                                .findFragmentByTag("home")
                            supportFragmentManager.beginTransaction()
                                .replace(R.id.container, fragment!!)
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .commit()
                        } else {
                            supportFragmentManager.beginTransaction()
                                .replace(R.id.container, homeFragment, "home")
                                .addToBackStack("home").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .commit()
                        }
                    }
                    1 -> {
                        tintSelected(tab)

                        selectedTab = 4


                        supportFragmentManager.beginTransaction()
                            .replace(R.id.container, FavoritesFragment())
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .commit()


                    }
                    2 -> {
                        tintSelected(tab)

                        supportFragmentManager.beginTransaction()
                            .replace(R.id.container, SearchCategoryFragment())
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .commit()

                    }
                    3 -> {
                        tintSelected(tab)

                        supportFragmentManager.beginTransaction()
                            .replace(R.id.container, CartFragment())
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .commit()
                    }
                    4 -> {
                        tintSelected(tab)

                        // The choice is made each time the tab is selected: no signed-in user
                        // shows RegisterFragment, and a signed-in user sees ProfileFragment.
                        if (auth.currentUser == null) {
                            supportFragmentManager.beginTransaction()
                                .replace(R.id.container, RegisterFragment())
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .commit()
                        } else {
                            supportFragmentManager.beginTransaction()
                                .replace(R.id.container, ProfileFragment())
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .commit()
                        }
                    }
                }
            }

            // Besides tinting the tab, it asks for the banner to be shown, so any non-Home tab
            // brings the banner back when ads are allowed.
            private fun tintSelected(tab: TabLayout.Tab) {
                showBannerAds()
                val view: View = tab.customView!!
                view.findViewById<TextView>(R.id.text)
                    .setTextColor(ContextCompat.getColor(context!!, R.color.tabActiveColor))
                view.findViewById<ImageView>(R.id.icon).setColorFilter(
                    ContextCompat.getColor(
                        context!!,
                        R.color.tabActiveColor
                    )
                )
            }

            // Returns the tab to the inactive color. Without this, previously selected tabs would
            // stay highlighted.
            override fun onTabUnselected(tab: TabLayout.Tab) {
                val view: View = tab.customView!!
                view.findViewById<TextView>(R.id.text)
                    .setTextColor(ContextCompat.getColor(context!!, R.color.iconOnNavigationBar))
                view.findViewById<ImageView>(R.id.icon)
                    .setColorFilter(
                        ContextCompat.getColor(
                            context!!,
                            R.color.iconOnNavigationBar
                        )
                    )
            }

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    /**
     * Configures AppRate with a two-day install wait, five launches and a two-day remind interval,
     * with the dialog not cancelable. monitor() records this launch. onBackPressed later decides
     * whether to actually show the dialog. Button clicks only go to logSelected.
     */
    private fun setupRateDialog() {
        val dialog = AppRate.with(this)
            .setInstallDays(2)
            .setLaunchTimes(5)
            .setRemindInterval(2)
            .setShowLaterButton(true)
            .setDebug(false)
            .setCancelable(false)
        dialog.setTextRateNow(R.string.rateNow)
            .setTextLater(R.string.rateLater)
            .setTextNever(R.string.rateNever)
            .setOnClickButtonListener { i -> logSelected(i) }
            .monitor()
    }

    /**
     * Shows the banner, requests a fresh ad for whichever banner exists unless the user is
     * ad-free, and then opens ContentFragment on the back stack so Back returns to the previous
     * screen.
     */
    fun openContentFragment() {
        showBannerAds()
        if (maxAdView != null) {
            if (!isAdFree()) {
                maxAdView?.loadAd()
            }
        }

        if (adView != null) {
            if (!isAdFree()) {
                val adRequest = AdRequest.Builder().build()
                adView?.loadAd(adRequest)
            }
        }
        val contentFragment = ContentFragment()
        supportFragmentManager.beginTransaction().replace(R.id.container, contentFragment)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).addToBackStack(null).commit()
    }

    /**
     * Requires the drawer, which onCreate always builds before any fragment can call this.
     */
    fun showDrawer() {
        navigationDrawer!!.openDrawer()
    }

    fun openAccount() {
        val intent = Intent(this, AccountActivity::class.java)
        startActivityLogged(this, intent)
    }

    /**
     * Refreshes the banner the same way as openContentFragment, then opens the category list with
     * numCategory as an Int extra.
     */
    fun openCategory(numCat: Int) {
        showBannerAds()
        if (maxAdView != null) {
            if (!isAdFree()) {
                maxAdView?.loadAd()
            }
        }

        if (adView != null) {
            if (!isAdFree()) {
                val adRequest = AdRequest.Builder().build()
                adView?.loadAd(adRequest)
            }
        }

        val categoryIntent = Intent(this, RecipesListActivity::class.java)
        categoryIntent.putExtra("numCategory", numCat)
        startActivityLogged(this, categoryIntent)
    }

    // The new recipes are the last ten of recipeList, the ones the home strip draws from.
    fun openNewRecipes() {
        openSearch("new")
    }
    /**
     * clickedItemIndex indexes recipeList, and an index outside it throws. The single recipe is
     * wrapped in an ArrayList and travels as a Serializable extra under "numRecipe".
     */
    fun openRecipe(clickedItemIndex: Int) {
        val sendRecipe = Intent(this, RecipeActivity::class.java)
        val recipes = ArrayList<Recipe>()
        recipes.add(recipeList[clickedItemIndex])
        sendRecipe.putExtra("numRecipe", recipes)
        startActivityLogged(this, sendRecipe)
    }

    /**
     * Uses the same "numCategory" key as openCategory, but with a String value, and sends it to a
     * different activity.
     */
    fun openSearch(category: String) {
        val searchRecipe = Intent(this, SearchActivity::class.java)
        searchRecipe.putExtra("numCategory", category)
        startActivityLogged(this, searchRecipe)
    }

    /**
     * Relies on currentUser, which is set only by authListener. Before the first auth callback the
     * user is treated as signed out.
     */
    fun openSendRecipe() {
        if (currentUser != null) {
            val sendRecipeIntent = Intent(this, SendRecipeActivity::class.java)
            startActivityLogged(this, sendRecipeIntent)
        } else {
            showSnackbar(getString(R.string.signInToAdd))
        }
    }


    /**
     * Pops back to the base entry, applies the night mode and saves it as "mode" in "dark_theme".
     * AppCompat recreates started activities when the default night mode changes, so the fragment
     * stack is reset before that happens.
     */
    private fun setDarkTheme(modeID: Int) {
        supportFragmentManager.popBackStack(0, 0)
        // Mode: on, off, depend
        AppCompatDelegate.setDefaultNightMode(modeID)
        val darkTheme = getSharedPreferences("dark_theme", Context.MODE_PRIVATE)
        val editor = darkTheme.edit()
        editor.putInt("mode", modeID)
        editor.apply()
    }

    /**
     * Preselects the saved mode: MODE_NIGHT_NO checks Off and MODE_NIGHT_YES checks On. A missing
     * key, or a saved MODE_NIGHT_FOLLOW_SYSTEM (which is −1, the same value as the sentinel),
     * checks Default. Pressing OK with no option checked leaves the dialog open.
     */
    private fun showDarkThemeDialog() {
        val dialog = Dialog(context!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawableResource(R.drawable.transparent)
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_dark_theme)
        dialog.setCancelable(true)
        val buttonCancel = dialog.findViewById<Button>(R.id.buttonCancel)
        val buttonOk = dialog.findViewById<Button>(R.id.buttonOk)
        val radioOn = dialog.findViewById<RadioButton>(R.id.radioOn)
        val radioOff = dialog.findViewById<RadioButton>(R.id.radioOff)
        val radioDefault = dialog.findViewById<RadioButton>(R.id.radioDefault)

        // Check nightMode, set active
        var themeMode = -1
        val darkTheme = getSharedPreferences("dark_theme", Context.MODE_PRIVATE)
        if (darkTheme.contains("mode")) themeMode = darkTheme.getInt("mode", -1) else themeMode =
            -1
        if (themeMode != -1) {
            when (themeMode) {
                AppCompatDelegate.MODE_NIGHT_NO -> radioOff.isChecked = true
                AppCompatDelegate.MODE_NIGHT_YES -> radioOn.isChecked = true
            }
        } else {
            radioDefault.isChecked = true
        }
        buttonCancel.setOnClickListener { dialog.dismiss() }
        buttonOk.setOnClickListener {
            if (radioDefault.isChecked) {
                dialog.dismiss()
                setDarkTheme(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            } else if (radioOn.isChecked) {
                dialog.dismiss()
                setDarkTheme(AppCompatDelegate.MODE_NIGHT_YES)
            } else if (radioOff.isChecked) {
                dialog.dismiss()
                setDarkTheme(AppCompatDelegate.MODE_NIGHT_NO)

            }
        }
        dialog.show()
    }

    /**
     * Opens a chooser for an email to the support address with the app name as the subject. The
     * mailto: scheme with ACTION_SENDTO limits the choice to email apps. With none installed, the
     * user gets a snackbar.
     */
    private fun sendEmail() {
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.type = "text/plain"
        emailIntent.data = Uri.parse("mailto:")
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@app.example"))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name_second))
        try {
            startActivityLogged(
                this,
                Intent.createChooser(emailIntent, getText(R.string.sendMail))
            )
        } catch (ex: ActivityNotFoundException) {
            showSnackbar("There are no email clients installed.")
        }
    }

    /**
     * Re-tints the Home tab, makes whichever banner exists visible, shows the first menu item when
     * a menu is set, and pops back to the entry with id 0 while keeping that entry.
     */
    private fun selectTab(tab: TabLayout.Tab) {
        val view: View = tab.customView!!
        view.findViewById<TextView>(R.id.text)
            .setTextColor(ContextCompat.getColor(context!!, R.color.tabActiveColor))
        view.findViewById<ImageView>(R.id.icon).setColorFilter(
            ContextCompat.getColor(
                context!!,
                R.color.tabActiveColor
            )
        )
        // Show banner ad
        if (maxAdView != null) {
            maxAdView?.visibility = View.VISIBLE
        }

        if (adView != null) {
            adView?.visibility = View.VISIBLE
        }

        if (menu != null) {
            menu!!.getItem(0).isVisible = true
        }
        supportFragmentManager.popBackStack(0, 0)
    }

    /**
     * Logs which AppRate button was pressed, under this class's name.
     */
    private fun logSelected(selected: Int) {
        Log.d(HomeActivity::class.java.name, selected.toString())
    }



    companion object {
        /**
         * Shared across instances. Each onCreate replaces it with a fresh load, and openRecipe and
         * the recipe-number matching index into it.
         */
        var recipeList: ArrayList<Recipe> = ArrayList()

        /**
         * Window in milliseconds for the second Back press that leaves the Home tab.
         */
        private const val SNACKBAR_SHOWING_INTERVAL: Long = 2000

        /**
         * Every activity launch in this class goes through here. It writes a fixed debug line,
         * returns quietly on a null intent and otherwise starts the activity.
         * ActivityNotFoundException is not caught here, so callers' catch blocks still handle it.
         */
        @JvmStatic
        fun startActivityLogged(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }
}
