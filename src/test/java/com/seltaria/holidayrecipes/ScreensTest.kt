/*
 * Robolectric tests that walk each screen end to end. They launch activities with the extras the
 * app passes, press views through the AppTest helpers, and check what is shown, which activity
 * starts next and what lands in Firebase. Recipes are loaded once per test instance, and the
 * helpers build recipe intents and fetch rows. Tests that need an account call signIn first,
 * because creating a user also signs it in, and idle lets that finish.
 */
package com.seltaria.holidayrecipes

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.home.Recipe
import app.home.RecipeLoader
import com.applovin.mediation.ads.MaxAdView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScreensTest : AppTest() {

    /**
     * The recipes are loaded lazily on first use, and the indexes used below go up to 50, so at
     * least 51 recipes are needed.
     */
    private val recipes by lazy { RecipeLoader(RuntimeEnvironment.getApplication()).load() }

    /**
     * The recipe screen takes its recipe as a one-element ArrayList under numRecipe.
     */
    private fun recipeIntent(index: Int) = Intent().putExtra("numRecipe", arrayListOf(recipes[index]))

    /**
     * Fails with a NullPointerException if no holder is bound at that position.
     */
    private fun row(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    private fun signIn(email: String) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1")
        idle()
    }

    @Test
    fun categoryListShowsRatingsOpensARecipeAndSearch() {
        val first = recipes.first { it.category == 3 }
        // One post with starCount 4 gives the first row a count of (1) and a mark of 4.0.
        FirebaseDatabase.getInstance().reference.child("holiday/user-posts/%06d".format(first.number))
            .push().setValue(mapOf("starCount" to 4))
        val activity = launch(RecipesListActivity::class.java, Intent().putExtra("numCategory", 3))
        val list = activity.findViewById<RecyclerView>(R.id.recycleView)
        assertEquals(first.title, row(list, 0).findViewById<TextView>(R.id.textTitle).text)
        assertEquals("(1)", row(list, 0).findViewById<TextView>(R.id.textKol).text)
        assertEquals("4.0", row(list, 0).findViewById<TextView>(R.id.textMark).text)
        // Pressing the row's relative view starts RecipeActivity carrying that row's recipe.
        click(row(list, 0).findViewById(R.id.relative))
        val opened = started(activity, RecipeActivity::class.java).getSerializableExtra("numRecipe") as ArrayList<*>
        assertEquals(first.number, (opened[0] as Recipe).number)
        val menu = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu
        // The first toolbar menu item opens SearchActivity.
        menu.performIdentifierAction(menu.getItem(0).itemId, 0)
        started(activity, SearchActivity::class.java)
    }

    @Test
    fun recipeScreenShowsTheRecipeAndReviewsAndTakesAReview() {
        signIn("cook@example.com")
        val activity = launch(RecipeActivity::class.java, recipeIntent(50))
        val list = activity.findViewById<RecyclerView>(R.id.recycle)
        assertEquals(recipes[50].title, row(list, 0).findViewById<TextView>(R.id.textTitle).text)
        assertTrue(row(list, 0).findViewById<TextView>(R.id.textBody).text.contains(recipes[50].steps.lines()[0]))
        // When signed in, the review button opens a dialog rather than registration.
        click(row(list, 0).findViewById(R.id.buttonReview))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<android.widget.RatingBar>(R.id.ratingReview).rating = 4f
        dialog.findViewById<EditText>(R.id.textReview).setText("Lovely")
        click(dialog.findViewById<Button>(R.id.buttonSend))
        // The sent review adds a second row after the recipe row itself.
        assertEquals(2, list.adapter!!.itemCount)
        // The list is laid out again so the holder for the new row exists.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        assertEquals("Lovely", row(list, 1).findViewById<TextView>(R.id.textBody).text)
        // A review row shows its author's email as the title.
        assertEquals("cook@example.com", row(list, 1).findViewById<TextView>(R.id.textTitle).text)

        // the home card reads the same node: one review averaging 4
        val home = launch(HomeActivity::class.java)
        val card = row(home.findViewById(R.id.recycleView), 1)
        assertEquals("1", card.findViewById<TextView>(R.id.textKol).text)
        // On the home card the mark has no decimal, unlike the "4.0" on the category list.
        assertEquals("4", card.findViewById<TextView>(R.id.textMark).text)
    }

    @Test
    fun signedOutReviewGoesToRegistrationWhichReturnsOnceSignedIn() {
        val recipe = launch(RecipeActivity::class.java, recipeIntent(3))
        // When signed out, the review button opens registration with fromActivity set to Recipe.
        click(row(recipe.findViewById(R.id.recycle), 0).findViewById(R.id.buttonReview))
        val intent = started(recipe, RegistrationActivity::class.java)
        assertEquals("Recipe", intent.getStringExtra("fromActivity"))
        val registration = launch(RegistrationActivity::class.java, intent)
        assertEquals(registration.getString(R.string.textRegisterToLeaveReview),
            registration.findViewById<TextView>(R.id.textView1).text)
        // Coming from a recipe, the registration screen changes its heading and hides
        // navBarButton.
        assertEquals(View.INVISIBLE, registration.findViewById<View>(R.id.navBarButton).visibility)
        signIn("reviewer@example.com")
        // Signing in while registration is open finishes that screen.
        assertTrue(registration.isFinishing)
    }

    @Test
    fun recipeBannerPinsTheListAndFallsBackToAppLovinOffline() {
        val online = launch(RecipeActivity::class.java, recipeIntent(1))
        val params = online.findViewById<View>(R.id.recycle).layoutParams as ConstraintLayout.LayoutParams
        // While online, the static bannerAd exists and the bottom of the list is constrained to
        // the banner's top.
        assertEquals(RecipeActivity.bannerAd!!.id, params.bottomToTop)

        // After goOffline the static banner is null, and a MaxAdView is added to mainLayout
        // instead.
        goOffline(RuntimeEnvironment.getApplication())
        val offline = launch(RecipeActivity::class.java, recipeIntent(2))
        assertNull(RecipeActivity.bannerAd)
        val main = offline.findViewById<ConstraintLayout>(R.id.mainLayout)
        assertTrue((0 until main.childCount).any { main.getChildAt(it) is MaxAdView })
    }

    @Test
    fun searchScreenNarrowsByTypedTextAndOpensAResult() {
        // numCategory is passed as a string here, and "100" is matched against mealType.
        val activity = launch(SearchActivity::class.java, Intent().putExtra("numCategory", "100"))
        val list = activity.findViewById<RecyclerView>(R.id.recycleView)
        val breakfasts = recipes.filter { it.mealType == 100 }
        assertEquals(breakfasts.size, list.adapter!!.itemCount)
        val word = breakfasts[0].title.split(" ")[0]
        // The upper-cased first word still matches, so filtering ignores case, and the expected
        // count is computed with the same rule.
        activity.findViewById<EditText>(R.id.searchText).setText(word.uppercase())
        assertEquals(breakfasts.count { it.title.contains(word, ignoreCase = true) }, list.adapter!!.itemCount)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // Clicking categoryName on the first result opens that recipe.
        click(row(list, 0).findViewById(R.id.categoryName))
        val opened = started(activity, RecipeActivity::class.java).getSerializableExtra("numRecipe") as ArrayList<*>
        assertEquals(breakfasts[0].number, (opened[0] as Recipe).number)

        // The value "new" lists ten recipes.
        val newOnes = launch(SearchActivity::class.java, Intent().putExtra("numCategory", "new"))
        assertEquals(10, newOnes.findViewById<RecyclerView>(R.id.recycleView).adapter!!.itemCount)
    }

    @Test
    fun calorieTableListsTheEntries() {
        val activity = launch(KcalActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.kcalList)
        // The screen shows one row per entry from JsonArrayLoader, and the first row shows that
        // entry's kcal.
        val entries = common.JsonArrayLoader(activity).load()
        assertEquals(entries.length(), list.adapter!!.itemCount)
        assertEquals(entries.getJSONObject(0).getString("kcal"), row(list, 0).findViewById<TextView>(R.id.textKcal).text)
        // back with no keyboard shown leaves without opening one
        activity.onBackPressed()
        assertFalse(shadowOf(activity.getSystemService(android.view.inputmethod.InputMethodManager::class.java)).isSoftInputVisible)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun accountShowsTheUserAndSignsOut() {
        signIn("acc@example.com")
        val activity = launch(AccountActivity::class.java)
        assertEquals("acc@example.com", activity.findViewById<TextView>(R.id.textEmail).text)
        // Signing out clears the current user and closes the screen.
        click(activity.findViewById(R.id.buttonSignOut))
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sendRecipeChecksEachFieldThenPushesIt() {
        signIn("chef@example.com")
        val activity = launch(SendRecipeActivity::class.java)
        val send = activity.findViewById<Button>(R.id.buttonSend)
        // Fields are checked in order: an empty title is reported first, and with the title and
        // ingredients filled, the missing steps are reported next.
        click(send)
        assertEquals(activity.getString(R.string.textNoTitle), snackbarText(activity))
        activity.findViewById<EditText>(R.id.textTitle).setText("Mulled wine")
        activity.findViewById<EditText>(R.id.textIngredients).setText("Wine\nCloves")
        click(send)
        assertEquals(activity.getString(R.string.textNoSteps), snackbarText(activity))
        activity.findViewById<EditText>(R.id.textSteps).setText("Warm it")
        // With all three fields filled, the recipe is pushed under sentRecipes/ and the user's uid
        // as a single child holding the title.
        click(send)
        val sent = cloudValue("sentRecipes/" + FirebaseAuth.getInstance().currentUser!!.uid) as Map<*, *>
        assertEquals("Mulled wine", (sent.values.single() as Map<*, *>)["title"])
    }

    @Test
    fun messagingServiceIsDeclaredAndStarts() {
        // Creating the service must not throw, and binding it returns no binder.
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        assertNull(service.onBind(Intent("com.google.firebase.MESSAGING_EVENT")))
        // The manifest must declare exactly one service in this package that handles the
        // MESSAGING_EVENT action.
        val declared = RuntimeEnvironment.getApplication().packageManager
            .queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage("com.seltaria.holidayrecipes"), 0)
        assertEquals(MyFirebaseMessagingService::class.java.name, declared.single().serviceInfo.name)
    }
}
