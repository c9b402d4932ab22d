/*
 * Robolectric tests that pin down app rules by launching real activities through the AppTest
 * helpers (launch, click, idle, started) and then checking shared preferences, view state and
 * Firebase data. The private helpers cover the common moves: put and stored write and read the
 * "numbers" key of a named preferences file, list opens RecipesListActivity for a category, and
 * rows lays a RecyclerView out so its holders exist. Preferences are written before each launch
 * whose outcome depends on them. The test that changes Locale restores it in finally, so later
 * tests keep the default.
 */
package com.seltaria.holidayrecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.home.NutritionInfo
import app.home.Recipe
import app.home.RecipeLoader
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxInterstitialAd
import com.google.android.gms.ads.AdView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class RulesTest : AppTest() {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * The numCategory extra selects either a category (1) or a meal type (101) in the tests below.
     */
    private fun list(category: Int) =
        launch(RecipesListActivity::class.java, Intent().putExtra("numCategory", category))

    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Every preferences file here keeps its value under the key "numbers", and commit writes
     * synchronously, so a launch right after sees it; stored returns "" when the key is absent.
     */
    private fun put(name: String, value: String) = prefs(name).edit().putString("numbers", value).commit()

    private fun stored(name: String) = prefs(name).getString("numbers", "")

    /**
     * measure(0, 0) passes UNSPECIFIED specs, so a banner with content reports a positive height
     * while an empty one measures 0; it counts as loaded only when it is also VISIBLE.
     */
    private fun loaded(banner: View): Boolean {
        banner.measure(0, 0)
        return banner.visibility == View.VISIBLE && banner.measuredHeight > 0
    }

    /**
     * Takes the RecipeActivity intent that the activity started and returns the number of the
     * first Recipe in its numRecipe list.
     */
    private fun opened(activity: Activity) =
        ((started(activity, RecipeActivity::class.java).getSerializableExtra("numRecipe") as ArrayList<*>)[0] as Recipe).number

    /**
     * findViewHolderForAdapterPosition returns null for rows that were never laid out, so the list
     * is given an explicit 1000x4000 size first.
     */
    private fun rows(list: RecyclerView): RecyclerView {
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        return list
    }

    @Test
    fun favouritesAreSplitIntoIdsAndRemovedWithTheirSeparator() {
        // the daily recipe first, so its removal needs the separator after the first id
        put("myfavoritesnew", "000151000140")
        val home = launch(HomeActivity::class.java)
        // The card at position 1 toggles recipe 000151, and its heart starts filled because that
        // id is already stored.
        val card = home.findViewById<RecyclerView>(R.id.recycleView).findViewHolderForAdapterPosition(1)!!.itemView
        val heart = card.findViewById<ImageView>(R.id.buttonFavor)
        assertEquals(R.drawable.ic_heart_black_24dp, shadowOf(heart.drawable).createdFromResId)
        click(heart)
        // Removing the first id also takes out the boundary after it, leaving only the second
        // six-digit id.
        assertEquals("000140", stored("myfavoritesnew"))
        assertEquals(R.drawable.ic_heart_outline_black_24dp, shadowOf(heart.drawable).createdFromResId)
        click(heart)
        // Adding the id again appends it at the end, so the stored order follows the toggles, not
        // the numbers.
        assertEquals("000140000151", stored("myfavoritesnew"))
    }

    @Test
    fun recipeNumbersArePaddedByLanguageAndDeepLinksMatchThem() {
        // A deep link with a zero-padded number opens the recipe whose number is 151.
        val home = launch(HomeActivity::class.java, Intent().putExtra("numOpenRecipe", "000151"))
        assertEquals(151, opened(home))
        // In the default test locale, "123" and "000151" both gain "500" in front of their last
        // three digits, and a number that already starts with 500 is returned unchanged.
        assertEquals("500123", home.padRecipeNumber("123"))
        assertEquals("500151", home.padRecipeNumber("000151"))
        assertEquals("500151", home.padRecipeNumber("500151"))
        val locale = Locale.getDefault()
        try {
            // Under the Russian locale the same inputs are padded to six digits with leading zeros
            // instead.
            Locale.setDefault(Locale("ru"))
            assertEquals("000123", home.padRecipeNumber("123"))
            assertEquals("000151", home.padRecipeNumber("000151"))
        } finally {
            Locale.setDefault(locale)
        }
        // A link to "500999" starts no activity at all.
        assertNull(shadowOf(launch(HomeActivity::class.java, Intent().putExtra("numOpenRecipe", "500999"))).nextStartedActivity)
    }

    @Test
    fun bannersHideForPremiumAndForADayAfterAReward() {
        // With premium stored, the banner is hidden on both the list screen and the calorie
        // screen.
        put("premium", "1")
        assertEquals(View.INVISIBLE, list(0).findViewById<View>(R.id.adView).visibility)
        assertEquals(View.INVISIBLE, launch(KcalActivity::class.java).findViewById<View>(R.id.adView).visibility)
        put("premium", "")
        // Once premium is cleared, the banner is visible again and has content.
        assertEquals(true, loaded(launch(KcalActivity::class.java).findViewById(R.id.adView)))
        val hour = TimeUnit.HOURS.toMillis(1)
        // A reward stored one hour ago still hides the banner, and one stored 25 hours ago no
        // longer does, so the cutoff lies between those two ages.
        put("reward", (System.currentTimeMillis() - hour).toString())
        assertEquals(View.INVISIBLE, list(0).findViewById<View>(R.id.adView).visibility)
        put("reward", (System.currentTimeMillis() - 25 * hour).toString())
        assertEquals(true, loaded(list(0).findViewById(R.id.adView)))
    }

    @Test
    fun onlyAPurchasedNoAdsSkuInAnOkResultTurnsAdsOff() {
        val home = launch(HomeActivity::class.java)
        // The listener is a private field, so it is read by reflection and the test can feed it
        // billing results directly.
        val field = HomeActivity::class.java.getDeclaredField("purchasesUpdatedListener")
        field.isAccessible = true
        val listener = field.get(home) as PurchasesUpdatedListener
        // A purchaseState of 0 is the state that turns ads off below, and 4 is not.
        fun purchase(sku: String, state: Int) = Purchase(
            "{\"productId\":\"$sku\",\"purchaseState\":$state,\"purchaseToken\":\"t\",\"acknowledged\":true}", "sig")
        fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()
        val main = home.findViewById<android.view.ViewGroup>(R.id.mainLayout)
        // The banner is found by its type among the children of mainLayout rather than by an id.
        val banner = (0 until main.childCount).map { main.getChildAt(it) }.first { it is AdView }
        assertEquals(View.VISIBLE, banner.visibility)

        put("premium", "kept")
        // A non-OK response leaves premium untouched, so the marker value survives.
        listener.onPurchasesUpdated(result(BillingResponseCode.ERROR), mutableListOf(purchase("no_ads_app", 0)))
        assertEquals("kept", stored("premium"))
        // An OK result whose no_ads_app purchase is in state 4, alongside another sku in state 0,
        // clears premium to "" and leaves the banner shown.
        listener.onPurchasesUpdated(result(BillingResponseCode.OK),
            mutableListOf(purchase("no_ads_app", 4), purchase("other_sku", 0)))
        // idle drains the main looper before the checks.
        idle()
        assertEquals("", stored("premium"))
        assertEquals(View.VISIBLE, banner.visibility)
        // Only a no_ads_app purchase in state 0 within an OK result stores "1" and sets the banner
        // to GONE.
        listener.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase("no_ads_app", 0)))
        idle()
        assertEquals("1", stored("premium"))
        assertEquals(View.GONE, banner.visibility)
    }

    @Test
    fun emailFormsReportTheFirstMissingFieldOrTheAuthError() {
        // Creating the account and then signing out makes a later registration with the same email
        // fail as already in use, and a sign-in with a different password fail as invalid.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("rules@example.com", "secret1")
        FirebaseAuth.getInstance().signOut()
        idle()
        val home = launch(HomeActivity::class.java)
        // Tab 4 holds the page with both email buttons.
        home.tabLayout!!.getTabAt(4)!!.select()
        idle()
        val page = home.supportFragmentManager.findFragmentById(R.id.container)!!.requireView()
        // submit opens a form, fills only the given fields of the newest dialog, and presses that
        // dialog's registerButton, an id both forms share. It returns the snackbar text, and
        // settle runs only after that text is read.
        fun submit(button: Int, vararg fields: Pair<Int, String>): String? {
            click(page.findViewById(button))
            val dialog = ShadowDialog.getLatestDialog()
            fields.forEach { (id, text) -> dialog.findViewById<EditText>(id).setText(text) }
            click(dialog.findViewById(R.id.registerButton))
            return snackbarText(home).also { settle() }
        }
        val email = R.id.textEmail to "rules@example.com"
        val password = R.id.textPassword to "wrong1"
        // Registration checks the password before the username, so the username is reported
        // missing only once a password is given.
        assertEquals(home.getString(R.string.textNoPassword), submit(R.id.buttonRegister, email))
        assertEquals(home.getString(R.string.textNoUsername), submit(R.id.buttonRegister, email, password))
        assertEquals("The email address is already in use by another account.",
            submit(R.id.buttonRegister, email, password, R.id.textUsername to "Holly"))
        // Sign-in checks the email and then the password; the third case reaches Firebase and
        // shows its error text.
        assertEquals(home.getString(R.string.textNoEmail), submit(R.id.buttonEmailEnter))
        assertEquals(home.getString(R.string.textNoPassword), submit(R.id.buttonEmailEnter, email))
        assertEquals("The password is invalid.", submit(R.id.buttonEmailEnter, email, password))
        // None of the attempts left a user signed in.
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun nutritionParsingSkipsNonObjectsAndReadsCarbo() {
        // The number, string and array entries are skipped, and the empty object still yields an
        // item whose every field is "".
        val items = NutritionInfo.parseArray(JSONArray("""[1, "x", {"name":"Egg","carbo":"0.7","kcal":"155"}, [], {}]"""))
        assertEquals(listOf("Egg", ""), items.map { it.name })
        // carbs is read from the "carbo" key, and protein is absent from both objects, so it stays
        // "".
        assertEquals(listOf("0.7", ""), items.map { it.carbs })
        assertEquals(listOf("", ""), items.map { it.protein })
        assertEquals(listOf("155", ""), items.map { it.kcal })
    }

    @Test
    fun calorieSearchNarrowsByNameIgnoringCaseAndAnEmptyQueryRestores() {
        val kcal = launch(KcalActivity::class.java)
        val list = kcal.findViewById<RecyclerView>(R.id.kcalList)
        // all is captured before any query so the restored count can be compared with it.
        val all = list.adapter!!.itemCount
        val search = kcal.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView
        fun names(query: String): List<String> {
            // Passing false applies the filter without submitting a search.
            search.setQuery(query, false)
            idle()
            rows(list)
            return (0 until list.adapter!!.itemCount).map {
                list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.textName).text.toString()
            }
        }
        // Matching is by substring and ignores case: "chick" hits one name, "BREAST" hits two, and
        // an empty query brings back all 44 entries.
        assertEquals(listOf("Chicken breast"), names("chick"))
        assertEquals(listOf("Chicken breast", "Turkey breast"), names("BREAST"))
        assertEquals(all, names("").size)
        assertEquals(44, all)
    }

    @Test
    fun categoryListsFilterByCategoryOrMealTypeAndAverageOverAllPosts() {
        val recipes = RecipeLoader(app).load()
        val first = recipes.first { it.category == 1 }
        // Posts live under holiday/user-posts/ with the recipe number padded to six digits; one
        // post has starCount 5 and the other has none.
        val posts = FirebaseDatabase.getInstance().reference.child("holiday").child("user-posts").child("%06d".format(first.number))
        posts.push().setValue(mapOf("starCount" to 5))
        posts.push().setValue(mapOf("body" to "x"))
        idle()
        val list = list(1).findViewById<RecyclerView>(R.id.recycleView)
        // The list has one row more than the number of matching recipes.
        assertEquals(recipes.count { it.category == 1 } + 1, list.adapter!!.itemCount)
        val row = rows(list).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(first.title, row.findViewById<TextView>(R.id.textTitle).text)
        // The average runs over both posts and counts the one without a starCount as 0: 5 / 2 =
        // 2.5, with (2) posts shown.
        assertEquals("2.5", row.findViewById<TextView>(R.id.textMark).text)
        assertEquals("(2)", row.findViewById<TextView>(R.id.textKol).text)
        // The value 101 filters by mealType instead of by category.
        val meals = list(101).findViewById<RecyclerView>(R.id.recycleView)
        assertEquals(recipes.count { it.mealType == 101 } + 1, meals.adapter!!.itemCount)
        assertEquals(recipes.first { it.mealType == 101 }.title,
            rows(meals).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.textTitle).text)
    }

    @Test
    fun interstitialRetriesBackOffToAMinuteAndALoadResetsTheCounters() {
        val recipe = RecipeLoader(app).load()[0]
        val activity = launch(RecipeActivity::class.java, Intent().putExtra("numRecipe", arrayListOf(recipe)))
        activity.maxInterstitial = MaxInterstitialAd(activity.getString(R.string.appLovinInterstitial), activity)
        // counter is handed to the listener and read back after the load.
        val counter = Ref.DoubleRef()
        val listener = InterstitialAdListener(counter, activity)
        val looper = shadowOf(Looper.getMainLooper())
        // Each failure schedules a retry whose delay doubles from 2 s and stops growing at 64 s,
        // and idleFor runs that retry before the next failure is reported.
        for (seconds in listOf(2L, 4, 8, 16, 32, 64, 64)) {
            idle()
            listener.onAdLoadFailed(null, null)
            // The delay is measured as the gap between the next scheduled task and the current
            // uptime.
            assertEquals(TimeUnit.SECONDS.toMillis(seconds), looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis())
            looper.idleFor(seconds, TimeUnit.SECONDS)
        }
        // After the seven failures, the openstointerstitial preference reads 1.
        assertEquals(1, prefs("openstointerstitial").getInt("numbers", -1))
        // A MaxAd proxy that returns null from every method serves as the loaded ad, and the load
        // resets both counter and the stored count to 0.
        listener.onAdLoaded(Proxy.newProxyInstance(MaxAd::class.java.classLoader, arrayOf(MaxAd::class.java)) { _, _, _ -> null } as MaxAd)
        assertEquals(0.0, counter.element, 0.0)
        assertEquals(0, prefs("openstointerstitial").getInt("numbers", -1))
    }
}
