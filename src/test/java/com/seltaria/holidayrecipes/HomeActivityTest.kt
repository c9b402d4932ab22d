/*
 * Robolectric tests that drive HomeActivity through its tabs, drawer, cards and launch intents.
 * They check the intents it starts, the snackbars it shows and what it writes to preferences and
 * the database. Each test calls launch first, which stores the activity that row, fragment and
 * drawer then read. Preferences and database children are written before launch, or before a tab
 * is selected, where the screen must read them while it builds its views.
 */
package com.seltaria.holidayrecipes

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.home.CartFragment
import app.home.ContentFragment
import app.home.FavoritesFragment
import app.home.HomeFragment
import app.home.ProfileFragment
import app.home.Recipe
import app.home.RegisterFragment
import app.home.SearchCategoryFragment
import com.applovin.mediation.ads.MaxAdView
import com.google.android.gms.ads.AdView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.mikepenz.materialdrawer.Drawer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest : AppTest() {

    private lateinit var activity: HomeActivity

    /**
     * Night mode is a process-wide AppCompatDelegate setting, so the theme test's choice is undone
     * after every test.
     */
    @After
    fun resetTheme() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    private fun launch(intent: Intent = Intent()): HomeActivity {
        activity = launch(HomeActivity::class.java, intent)
        return activity
    }

    /**
     * Takes the first recycleView in the activity's tree; the row must already be laid out or the
     * !! throws.
     */
    private fun row(position: Int): View {
        val list = activity.findViewById<RecyclerView>(R.id.recycleView)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun selectTab(index: Int) {
        activity.tabLayout!!.getTabAt(index)!!.select()
        // Idling lets the tab's fragment transaction finish before fragment() looks it up.
        idle()
    }

    /**
     * The fragment now shown in the container, which changes with the selected tab.
     */
    private fun fragment() = activity.supportFragmentManager.findFragmentById(R.id.container)

    private fun drawer(): Drawer {
        // The drawer is a private field read by reflection, so renaming navigationDrawer breaks
        // every drawer test.
        val field = HomeActivity::class.java.getDeclaredField("navigationDrawer")
        field.isAccessible = true
        return field.get(activity) as Drawer
    }

    private fun drawerClick(position: Int) {
        val drawer = drawer()
        drawer.openDrawer()
        // Opened and idled first so the drawer's list has view holders to click.
        idle()
        click(drawer.recyclerView.findViewHolderForAdapterPosition(position)!!.itemView)
    }

    /**
     * Creates the account, waits for it, then sets the display name; the user stays signed in.
     */
    private fun signUp(email: String, name: String) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1")
        idle()
        FirebaseAuth.getInstance().currentUser!!.updateProfile(
            com.google.firebase.auth.UserProfileChangeRequest.Builder().setDisplayName(name).build())
        idle()
    }

    @Test
    fun launchShowsTabsHomeDrawerAndBanner() {
        launch()
        assertEquals(5, activity.tabLayout!!.tabCount)
        assertTrue(fragment() is HomeFragment)
        activity.showDrawer()
        idle()
        // The AdView is looked up among mainLayout's direct children and must be visible when no
        // purchase is saved.
        val banner = (0 until activity.findViewById<ConstraintLayout>(R.id.mainLayout).childCount)
            .map { activity.findViewById<ConstraintLayout>(R.id.mainLayout).getChildAt(it) }
            .first { it is AdView }
        assertEquals(View.VISIBLE, banner.visibility)
        // billing answers unpaid here: no purchase flag
        assertEquals("", activity.getSharedPreferences("premium", Context.MODE_PRIVATE).getString("numbers", ""))
    }

    @Test
    fun offlineBannerFallsBackToAppLovin() {
        // Offline, no AdMob banner may be present, and an AppLovin banner must be there instead.
        goOffline(org.robolectric.RuntimeEnvironment.getApplication())
        launch()
        val main = activity.findViewById<ConstraintLayout>(R.id.mainLayout)
        val children = (0 until main.childCount).map { main.getChildAt(it) }
        assertFalse(children.any { it is AdView })
        assertTrue(children.any { it is MaxAdView })
    }

    @Test
    fun homeCardShowsDailyRecipeWithRatingsAndOpensIt() {
        // Three reviews for recipe 151, one of them without starCount; the expected mark 3 equals
        // (5 + 4 + 0) / 3.
        val posts = FirebaseDatabase.getInstance().reference.child("holiday").child("user-posts").child("000151")
        posts.push().setValue(mapOf("starCount" to 5))
        posts.push().setValue(mapOf("starCount" to 4))
        posts.push().setValue(mapOf("body" to "no stars"))
        launch()
        val card = row(1)
        // The card on row 1 shows recipeList[50], whose number the last assertion expects to be
        // 151.
        assertEquals(HomeActivity.recipeList[50].title, card.findViewById<TextView>(R.id.textTitle).text)
        assertEquals("3", card.findViewById<TextView>(R.id.textKol).text)
        assertEquals("3", card.findViewById<TextView>(R.id.textMark).text)
        assertEquals("6 ingredients · 5 steps", card.findViewById<TextView>(R.id.textIngredients).text)
        click(card.findViewById(R.id.cardView))
        val opened = started(activity, RecipeActivity::class.java)
        assertEquals(151, ((opened.getSerializableExtra("numRecipe") as ArrayList<*>)[0] as Recipe).number)

        val strip = row(2).findViewById<RecyclerView>(R.id.recycleView)
        // The strip on row 2 holds three recipes, each at position 50 or later.
        assertEquals(3, strip.adapter!!.itemCount)
        click(strip.findViewHolderForAdapterPosition(0)!!.itemView)
        val fromStrip = (started(activity, RecipeActivity::class.java).getSerializableExtra("numRecipe") as ArrayList<*>)[0] as Recipe
        assertTrue(fromStrip.position >= 50)
    }

    @Test
    fun favouriteToggleSavesPackedIdsLocallyAndInTheCloud() {
        // Signed in first so the toggle also writes Favorites/<uid>.
        signUp("fav@example.com", "Fav")
        launch()
        val heart = row(1).findViewById<ImageView>(R.id.buttonFavor)
        click(heart)
        val prefs = activity.getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE)
        // Recipe 151 is saved zero-padded as "000151", the same packed form FavoritesFragment cuts
        // into 6-character pieces.
        assertEquals("000151", prefs.getString("numbers", null))
        assertEquals(activity.getString(R.string.addedToFavorites), snackbarText(activity))
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertEquals("000151", cloudValue("Favorites/$uid"))
        click(row(1).findViewById(R.id.buttonFavor))
        // A second tap removes it, leaving an empty string rather than no key.
        assertEquals("", prefs.getString("numbers", null))
        assertEquals(activity.getString(R.string.dellFromFavorites), snackbarText(activity))
        // favourites arriving from the cloud after the card is drawn fill its heart
        FirebaseDatabase.getInstance().reference.child("Favorites").child(uid).setValue("000151")
        idle()
        // createdFromResId shows which drawable the heart was given, ic_heart_black_24dp being the
        // filled one.
        assertEquals(R.drawable.ic_heart_black_24dp, shadowOf(row(1).findViewById<ImageView>(R.id.buttonFavor).drawable).createdFromResId)
    }

    @Test
    fun shareSendsTheShortLinkThroughTheChooser() {
        launch()
        click(row(1).findViewById(R.id.buttonShare))
        // The share tap must start a chooser that wraps an intent whose text is the recipe's short
        // link.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("https://holidayrecipes.example.page.link/"))
    }

    @Test
    fun mealMenuCategoryTilesAndSeeMoreOpenTheirLists() {
        launch()
        click(row(0).findViewById(R.id.breakfastButton))
        // Category lists get an Int extra: 100 for the breakfast button and 2 for the third tile.
        assertEquals(100, started(activity, RecipesListActivity::class.java).getIntExtra("numCategory", -1))
        val tiles = row(3).findViewById<RecyclerView>(R.id.recycleView)
        click(tiles.findViewHolderForAdapterPosition(2)!!.itemView)
        assertEquals(2, started(activity, RecipesListActivity::class.java).getIntExtra("numCategory", -1))
        click(row(2).findViewById(R.id.buttonSeeMore))
        // See more opens SearchActivity with the String "new" instead, which it turns into the
        // last ten recipes.
        assertEquals("new", started(activity, SearchActivity::class.java).getStringExtra("numCategory"))
    }

    @Test
    fun favouritesTabListsSavedRecipesAndOpensOne() {
        launch()
        // Written after launch but before the tab is chosen, because FavoritesFragment reads the
        // value only when it builds its view.
        activity.getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE).edit()
            .putString("numbers", "000151000101").apply()
        selectTab(1)
        assertTrue(fragment() is FavoritesFragment)
        val list = fragment()!!.requireView().findViewById<RecyclerView>(R.id.recycleView)
        // "000151000101" is two 6-digit pieces, so there are two rows.
        assertEquals(2, list.adapter!!.itemCount)
        click(list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.categoryName))
        val recipe = (started(activity, RecipeActivity::class.java).getSerializableExtra("numRecipe") as ArrayList<*>)[0] as Recipe
        // Row 0 is recipe 101 though it was saved second, since the fragment lists favourites in
        // recipeList order.
        assertEquals(101, recipe.number)
    }

    @Test
    fun searchTabOpensTheSearchScreen() {
        launch()
        selectTab(2)
        assertTrue(fragment() is SearchCategoryFragment)
        click(fragment()!!.requireView().findViewById(R.id.supperButton))
        // The search tab sends the meal type as a String, "101" for supper, which SearchActivity
        // parses.
        assertEquals("101", started(activity, SearchActivity::class.java).getStringExtra("numCategory"))
    }

    @Test
    fun cartTabAddsAndRemovesItems() {
        launch()
        selectTab(3)
        assertTrue(fragment() is CartFragment)
        val view = fragment()!!.requireView()
        view.findViewById<EditText>(R.id.textItem).setText("Cranberries")
        click(view.findViewById<Button>(R.id.buttonAdd))
        val list = view.findViewById<RecyclerView>(R.id.recycleView)
        assertEquals(1, list.adapter!!.itemCount)
        // A single item is saved with no separator; more items would be joined by newlines.
        assertEquals("Cranberries", activity.getSharedPreferences("shoppingCart", Context.MODE_PRIVATE).getString("items", ""))
        // Measured and laid out by hand so the row exists before it is looked up and tapped.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        click(list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.categoryName))
        // The tap removed the only item.
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun profileTabRegistersByEmailThenShowsTheProfile() {
        launch()
        selectTab(4)
        assertTrue(fragment() is RegisterFragment)
        click(fragment()!!.requireView().findViewById(R.id.buttonRegister))
        var dialog = ShadowDialog.getLatestDialog() as BottomSheetDialog
        click(dialog.findViewById<Button>(R.id.registerButton)!!)
        // Submitting the empty form must report the missing email first.
        assertEquals(activity.getString(R.string.textNoEmail), snackbarText(activity))

        // The sheet is opened afresh for the second attempt.
        click(fragment()!!.requireView().findViewById(R.id.buttonRegister))
        dialog = ShadowDialog.getLatestDialog() as BottomSheetDialog
        dialog.findViewById<EditText>(R.id.textEmail)!!.setText("new@example.com")
        dialog.findViewById<EditText>(R.id.textPassword)!!.setText("secret1")
        dialog.findViewById<EditText>(R.id.textUsername)!!.setText("Holly")
        click(dialog.findViewById<Button>(R.id.registerButton)!!)
        assertEquals("Holly", FirebaseAuth.getInstance().currentUser!!.displayName)

        // After registering, choosing the profile tab must show ProfileFragment instead of
        // RegisterFragment.
        selectTab(4)
        assertTrue(fragment() is ProfileFragment)
        assertEquals("Holly", fragment()!!.requireView().findViewById<TextView>(R.id.textName).text)
        click(fragment()!!.requireView().findViewById(R.id.buttonAccount))
        started(activity, AccountActivity::class.java)
        click(fragment()!!.requireView().findViewById(R.id.buttonSendRecipe))
        started(activity, SendRecipeActivity::class.java)
    }

    @Test
    fun signedOutProfileOffersGoogleFacebookPrivacyAndTheDrawer() {
        launch()
        selectTab(4)
        val view = fragment()!!.requireView()
        // Google and Facebook sign-in are started for a result, so they are read from the
        // for-result queue; the privacy link is a plain ACTION_VIEW.
        click(view.findViewById(R.id.buttonGoogle))
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
            shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
        click(view.findViewById(R.id.buttonFacebookCustom))
        assertEquals("com.facebook.FacebookActivity",
            shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
        click(view.findViewById(R.id.buttonPrivacy))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        var sliding = false
        drawer().drawerLayout.addDrawerListener(object : androidx.drawerlayout.widget.DrawerLayout.SimpleDrawerListener() {
            // Any state change is enough to show that the button set the drawer moving.
            override fun onDrawerStateChanged(newState: Int) { sliding = true }
        })
        click(view.findViewById(R.id.navBarButton))
        assertTrue(sliding)
    }

    @Test
    fun sendRecipeSignedOutAsksToSignIn() {
        launch()
        // Signed out, so SendRecipeActivity, which needs a current user, must not be started.
        activity.openSendRecipe()
        assertEquals(activity.getString(R.string.signInToAdd), snackbarText(activity))
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun drawerRemovesAdsForADayWithARewardedAd() {
        launch()
        drawerClick(2)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<RadioButton>(R.id.radioAll).isChecked = true
        click(dialog.findViewById<Button>(R.id.buttonOk))
        // Item 2 with radioAll must save a reward value, the key that RecipeActivity.isAdFree
        // reads as a start time in milliseconds.
        assertNotNull(activity.getSharedPreferences("reward", Context.MODE_PRIVATE).getString("numbers", null))
        assertEquals(activity.getString(R.string.adsOff), snackbarText(activity))
    }

    @Test
    fun drawerThemeDialogAndOfflineItems() {
        launch()
        drawerClick(3)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<RadioButton>(R.id.radioOn).isChecked = true
        click(dialog.findViewById<Button>(R.id.buttonOk))
        // Night mode is set both for the process and in the dark_theme preferences; resetTheme
        // undoes only the first.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES,
            activity.getSharedPreferences("dark_theme", Context.MODE_PRIVATE).getInt("mode", -1))

        drawerClick(0)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        goOffline(activity)
        drawerClick(5)
        assertEquals(activity.getString(R.string.noInternetConnection), snackbarText(activity))
    }

    @Test
    fun backClosesDrawerGoesHomeThenExitsOnSecondPress() {
        launch()
        // opened as a swipe leaves it: no animation runs without drawing here
        drawer().drawerLayout.openDrawer(android.view.Gravity.END, false)
        // With the drawer open, back closes it without the exit prompt.
        activity.onBackPressed()
        assertNull(snackbarText(activity))
        drawer().drawerLayout.closeDrawer(android.view.Gravity.END, false) // the closing animation's end
        selectTab(3)
        // From another tab, back returns to tab 0; after that the first back shows tap_agan and
        // the second finishes.
        activity.onBackPressed()
        idle()
        assertEquals(0, activity.tabLayout!!.selectedTabPosition)
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.tap_agan), snackbarText(activity))
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun launchIntentsOpenARecipeOrATab() {
        // The string extra must open the recipe numbered 151 at launch.
        launch(Intent().putExtra("numOpenRecipe", "500151"))
        val recipe = (started(activity, RecipeActivity::class.java).getSerializableExtra("numRecipe") as ArrayList<*>)[0] as Recipe
        assertEquals(151, recipe.number)
        // Actions choose the starting tab: "favorites" selects tab 1, and "shoppingCart" shows the
        // cart.
        launch(Intent("favorites"))
        assertEquals(1, activity.tabLayout!!.selectedTabPosition)
        launch(Intent("shoppingCart"))
        assertTrue(fragment() is CartFragment)
    }

    @Test
    fun signInSyncsFavouritesBothWays() {
        signUp("sync@example.com", "Sync")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Signed out again so launch starts with no user while the local favourites hold "000102".
        FirebaseAuth.getInstance().signOut()
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        app.getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE).edit().putString("numbers", "000102").apply()
        launch()
        FirebaseAuth.getInstance().signInWithEmailAndPassword("sync@example.com", "secret1")
        idle()
        // Signing in uploads the local value to Favorites/<uid>.
        assertEquals("000102", cloudValue("Favorites/$uid"))
        FirebaseDatabase.getInstance().reference.child("Favorites").child(uid).setValue("000140")
        idle()
        // A later cloud write replaces the local value, so the sync runs in both directions.
        assertEquals("000140", app.getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE).getString("numbers", ""))
    }

    @Test
    fun contentScreenListsEveryRecipe() {
        launch()
        // openContentFragment replaces the container's fragment, so the looper is idled before the
        // check.
        activity.openContentFragment()
        idle()
        assertTrue(fragment() is ContentFragment)
        val list = fragment()!!.requireView().findViewById<RecyclerView>(R.id.recycleView)
        // One row for each loaded recipe; row 3 must open the recipe numbered 104.
        assertEquals(HomeActivity.recipeList.size, list.adapter!!.itemCount)
        click(list.findViewHolderForAdapterPosition(3)!!.itemView.findViewById(R.id.categoryName))
        assertEquals(104, ((started(activity, RecipeActivity::class.java).getSerializableExtra("numRecipe") as ArrayList<*>)[0] as Recipe).number)
    }
}
