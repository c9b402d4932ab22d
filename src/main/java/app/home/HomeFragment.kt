/*
 * Builds the home screen: a vertical list with a meal-menu header, a daily recipe card, a strip of
 * three recently added recipes and a grid of category tiles. onCreateView loads the shared recipe
 * list if it is empty, picks the daily index and three distinct indexes among the last ten
 * recipes, builds the outer adapter, and attaches Realtime Database listeners whose averaged star
 * ratings refresh rows 1 and 2. onResume loads favorites, from the user's database node when
 * signed in and from preferences otherwise. Favorites are one string of six-character padded ids,
 * kept in memory with a "*" after each id and stored without separators. Heart buttons in the card
 * and the strip rewrite both copies.
 */
package app.home

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.seltaria.holidayrecipes.HomeActivity
import com.seltaria.holidayrecipes.R
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.joooonho.SelectableRoundedImageView

import java.math.BigDecimal
import java.util.ArrayList
import java.util.Random

import kotlin.math.floor

class HomeFragment : Fragment() {

    /**
     * Assigned from requireContext() in onCreate and used with !! everywhere else, so it is
     * non-null only from onCreate on.
     */
    private var context: Context? = null
    /**
     * Preferences file "myfavoritesnew", opened in onCreate; it holds the separator-free favorites
     * string under prefKey.
     */
    private lateinit var settings: SharedPreferences

    /**
     * Inflated only once; later onCreateView calls reuse it, so the daily index and the three
     * random picks are not regenerated when the view is recreated.
     */
    private var mainView: View? = null
    /**
     * Index into HomeActivity.recipeList of the daily recipe; rows 1, the share link and the daily
     * ratings listener all read it.
     */
    private var recipeIndex: Int = 0
    private var randomIndex: Int = 0
    /**
     * Number of rating entries for the daily recipe, written by its ratings listener and shown
     * when row 1 binds.
     */
    private var ratingCount: Int = 0
    /**
     * Average star value for the daily recipe, computed by the same listener; stays 0 until at
     * least one rating arrives.
     */
    private var averageStars: Float = 0F
    /**
     * Parallel to randomList: slot i holds the average stars of recipe randomList[i].
     */
    private lateinit var newStarRatings: ArrayList<Float>
    /**
     * Parallel to randomList: slot i holds the rating count of recipe randomList[i].
     */
    private lateinit var newFeedbackCounts: ArrayList<Int>
    /**
     * Holds three distinct indexes into HomeActivity.recipeList for the new-recipes strip.
     */
    private lateinit var randomList: ArrayList<Int>
    /**
     * Created by initCategoryList, which runs only when the recipe list is non-empty;
     * loadFavorites and the ratings listeners call notifyItemChanged on it.
     */
    private lateinit var mainAdapter: MainAdapter

    private lateinit var auth: FirebaseAuth
    private lateinit var database: DatabaseReference
    /**
     * Set in onResume only for a signed-in user; while it is null the ?.setValue calls in the
     * heart handlers skip the database write.
     */
    private var favoritesRef: DatabaseReference? = null

    /**
     * In-memory form has a "*" after each six-character id, for example "000012*000345*"; the
     * stored form drops the separators.
     */
    private var favorites: String? = ""
    /**
     * Key read and written by loadFavorites, onResume and both heart handlers.
     */
    private val prefKey = "numbers" // для избранного

    /**
     * Builds a long dynamic link to the recipe page and then asks for a short link. For recipeId
     * "42" the page is "recipe000042.html" and the preview image is ".../images/img000042.jpg".
     * The minimum app version is parsed from a string resource, so that resource must hold an
     * integer.
     */
    private fun shareRecipe(recipeId: String) {
        val dynamicLinkUri = Uri.parse(getString(R.string.url_for_deeplink) + "recipe" + padId(recipeId) + ".html")
        val domain = getString(R.string.domen_deeplink)
        val imageUri = Uri.parse(getText(R.string.url_for_recipes).toString() + getText(R.string.path_to_database).toString() +
                "images/img" + padId(recipeId) + ".jpg")
        // Builds a link that points at the recipe's page and sets the share preview's title and
        // image. The title comes from recipeList[recipeIndex], even though the page and image
        // come from the recipeId argument.
        val dynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink().setLink(dynamicLinkUri)
                .setDomainUriPrefix(domain)
                .setAndroidParameters(DynamicLink.AndroidParameters.Builder(requireActivity().packageName)
                    .setMinimumVersion(Integer.parseInt(getString(R.string.version_for_share_link))).build())
                .setSocialMetaTagParameters(DynamicLink.SocialMetaTagParameters.Builder().setTitle(HomeActivity.recipeList[recipeIndex].title)
                        .setImageUrl(imageUri).build())
                .buildDynamicLink()
        // Shortening is asynchronous; the chooser opens only from the success listener, and no
        // failure listener is attached here, so a failed request shows nothing.
        FirebaseDynamicLinks.getInstance().createDynamicLink().setLongLink(dynamicLink.uri).buildShortDynamicLink()
            .addOnSuccessListener { shortDynamicLink ->
                val shortLink: Uri? = shortDynamicLink.shortLink
                val sendIntent = Intent(Intent.ACTION_SEND)
                sendIntent.type = "text/plain"
                // The short link is sent as plain text.
                sendIntent.putExtra(Intent.EXTRA_TEXT, shortLink.toString())
                startActivity(Intent.createChooser(sendIntent, getText(R.string.textShare)))
            }
    }

    // загружает избранное и дополняет его разделителями
    private fun loadFavorites() {
        // When the key is absent the current favorites value is kept, which is the empty initial
        // value or whatever was set earlier.
        if (settings.contains(prefKey)) {
            favorites = settings.getString(prefKey, "")
        }

        if (favorites != null) {
            // Walks from the end toward the start so each insertion does not shift the positions
            // still to be filled. For "000012000345" (length 12), i = 2 inserts at 12 giving
            // "000012000345*", then i = 1 inserts at 6 giving "000012*000345*". Input must be
            // separator-free, as the stored form is.
            for (i in favorites!!.length / 6 downTo 1) {
                favorites = StringBuilder(favorites!!).insert(i * 6, "*").toString()
            }
        }
        // Rows 1 and 2 (the daily card and the new-recipes strip) are rebound so their hearts
        // pick up the reloaded favorites string.
        mainAdapter.notifyItemChanged(1)
        mainAdapter.notifyItemChanged(2)
    }

    // выход инфо-сообщения
    private fun showSnackbar(message: String) {
        // Looks up R.id.mainLayout in the host activity, so that view must exist in the activity's
        // layout.
        Snackbar.make(requireActivity().findViewById<ConstraintLayout>(R.id.mainLayout), message, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Goes through the float's string form before rounding half up to n places, so 3.6666667f
     * becomes 3.7 at n = 1 and 4.0f becomes 4 at n = 0.
     */
    fun roundToDecimals(number: Float, n: Int): BigDecimal {
        return BigDecimal("$number").setScale(n, BigDecimal.ROUND_HALF_UP)
    }

    /**
     * Must run before onCreateView, which dereferences context with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = requireContext()
        settings = requireActivity().getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE)
        auth = FirebaseAuth.getInstance()

        // Logs one "home_screen" analytics event each time the fragment is created.
        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(context!!)
        val bundle = Bundle()
        bundle.putString("full_text", "home screen")
        mFirebaseAnalytics.logEvent("home_screen", bundle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The shared list is filled here only if no other screen filled it first; if it is still
        // empty afterwards, the adapter and listener block below is skipped.
        if (HomeActivity.recipeList.isEmpty()) {
            HomeActivity.recipeList = RecipeLoader(context!!).load()
        }

        if (mainView == null) {

            // Inflated without a parent; the layout is attached by the fragment when this view is
            // returned.
            mainView = inflater.inflate(R.layout.fragment_home, null)

            randomList = ArrayList()

            newFeedbackCounts = ArrayList()

            newStarRatings = ArrayList()

            // A missing "numDay" argument, or missing arguments, gives 50. A negative value means
            // a random pick: nextInt(size - 1) yields 0 to size - 2, so with 100 recipes the pick
            // is 0 to 98.
            recipeIndex = arguments?.getInt("numDay", 50) ?: 50
            if (recipeIndex < 0) {recipeIndex = Random().nextInt(HomeActivity.recipeList.size - 1)}

            // ___________________________________________ блок генерации случайных рецептов для блока new recipes
                randomIndex = HomeActivity.recipeList.size - 1 - Random().nextInt(10)
                // Each pick comes from size - 1 - nextInt(10), that is one of the last ten indexes
                // (110 to 119 for 120 recipes). A zero placeholder is added to both parallel lists
                // per pick so their slots line up with randomList.
                newFeedbackCounts.add(0)
                newStarRatings.add(0f)
                randomList.add(randomIndex)

                // randomList is never empty here, so this loop runs until a break. It redraws
                // until the second pick differs from the first, then the inner loop redraws until
                // the third differs from both, leaving exactly three distinct indexes.
                while (randomList.size > 0) {
                    randomIndex = HomeActivity.recipeList.size - 1 - Random().nextInt(10)
                    if (randomIndex != randomList[0]) {
                        randomList.add(randomIndex)
                        newFeedbackCounts.add(0)
                        newStarRatings.add(0f)
                        while (randomList.size > 0) {
                            randomIndex = HomeActivity.recipeList.size - 1 - Random().nextInt(10)
                            // Third pick must differ from both earlier picks.
                            if (randomIndex != randomList[0] && randomIndex != randomList[1]) {
                                randomList.add(randomIndex)
                                newFeedbackCounts.add(0)
                                newStarRatings.add(0f)
                                break
                            }
                        }
                        // Leaves the outer loop once the third index has been added.
                        break
                    }
                }
        }

        // ___________________________________________

        if (HomeActivity.recipeList.isNotEmpty()) {
            // Creates mainAdapter before the listeners below, which call notifyItemChanged on it.
            initCategoryList()

            database = FirebaseDatabase.getInstance().reference
            // Ratings live under name_database_posts / "user-posts" / the daily recipe's
            // six-character padded number.
            val ref = database.child(getText(R.string.name_database_posts).toString()).child("user-posts").child(padId(HomeActivity.recipeList[recipeIndex].number.toString()))
            // Keeps a local copy of this node synced, so cached ratings can show before the
            // network answers.
            ref.keepSynced(true)

            // The listener fires once with the current value and again on each change.
            ref.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Each child of the node is one rating entry.
                    val ratingsCount = dataSnapshot.childrenCount.toInt()
                    // With no entries the previous values (initially 0 and 0F) stay, so there is
                    // no division by zero.
                    if (ratingsCount > 0) {
                        val data = dataSnapshot.value as Map<*, *>?
                        val allRatings = data!!.values.toTypedArray()
                        var star = 0F
                        for (i in 0..ratingsCount - 1) {
                            // Entries without "starCount" add nothing to the sum but still count
                            // in the divisor: ratings 5, 4 and one entry without a star give 9 / 3
                            // = 3.0.
                            if ((allRatings[i] as HashMap<*, *>)["starCount"] != null) {
                                // Numbers arrive from the database as Long.
                                star += ((allRatings[i] as HashMap<*, *>)["starCount"] as Long).toFloat()
                            }
                        }
                        ratingCount = ratingsCount

                        averageStars = star / ratingCount

                        // Rebinding row 1 shows the new count and average.
                        mainAdapter.notifyItemChanged(1)
                    }
                }
                override fun onCancelled(databaseError: DatabaseError) {}
            })

            // One listener per random pick; i is captured so each callback writes only to its own
            // slot in the parallel lists.
            for (i in 0 until randomList.size) {
                val refRandom = database.child(getText(R.string.name_database_posts).toString()).child("user-posts").child(padId(HomeActivity.recipeList[randomList[i]].number.toString()))
                refRandom.keepSynced(true)

                refRandom.addValueEventListener(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        val ratingsCount = dataSnapshot.childrenCount.toInt()
                        if (ratingsCount > 0) {
                            val data = dataSnapshot.value as Map<*, *>?
                            val allRatings = data!!.values.toTypedArray()
                            var star = 0F
                            for (j in 0..ratingsCount - 1) {
                                if ((allRatings[j] as HashMap<*, *>)["starCount"] != null) {
                                    star += ((allRatings[j] as HashMap<*, *>)["starCount"] as Long).toFloat()
                                }
                            }

                            // Fills slot i, which RandomAdapter reads at the same position.
                            newFeedbackCounts[i] = ratingsCount

                            // Average for this recipe only, computed like the daily one.
                            newStarRatings[i] = star / ratingsCount

                            // Rebinding row 2 builds a new RandomAdapter, which is how the strip
                            // shows the updated ratings.
                            mainAdapter.notifyItemChanged(2)
                        }
                    }
                    override fun onCancelled(databaseError: DatabaseError) {}
                })
            }
        }

        return mainView
    }

    /**
     * Runs on every resume. When signed in, favorites come from Favorites/<uid>; when signed out,
     * loadFavorites reads preferences only. database is assigned in onCreateView, so it must have
     * run first.
     */
    override fun onResume() {
        super.onResume()

        val mCurrentUser = auth.currentUser
        if (mCurrentUser != null) {
            favoritesRef = database.child("Favorites").child(mCurrentUser.uid)
            favoritesRef!!.keepSynced(true)
            favoritesRef!!.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // A missing node gives a null value, and nothing is updated.
                    if (dataSnapshot.value != null) {
                        favorites = dataSnapshot.value!!.toString()

                        // Written to preferences first because loadFavorites reads from there and
                        // then adds the separators.
                        val editor = settings.edit()
                        editor.putString(prefKey, favorites)
                        editor.apply()
                        loadFavorites()
                    }
                }
                override fun onCancelled(databaseError: DatabaseError) {}
            })
        } else {
            loadFavorites()
        }
    }

    // дополняет номер рецепта нулями слева до 6 символов
    fun padId(recipeId: String): String {
        var fullId = recipeId
        if (fullId.length < 6) {fullId = "0$fullId"}
        if (fullId.length < 6) {fullId = "0$fullId"}
        if (fullId.length < 6) {fullId = "0$fullId"}
        if (fullId.length < 6) {fullId = "0$fullId"}
        if (fullId.length < 6) {fullId = "0$fullId"}
        return fullId
    }


    // ___________________________________________ строит recyclerview
    private fun initCategoryList() {
        // Only the list's size is read by MainAdapter: one entry gives 3 + 1 = 4 rows.
        val mList = java.util.ArrayList<java.util.HashMap<String, Any>>()
        val map = java.util.HashMap<String, Any>()
        map["TITLE"] = getText(R.string.textCategory1)
        mList.add(map)

        val recyclerView: RecyclerView = mainView!!.findViewById(R.id.recycleView)
        // The outer list's size does not depend on its contents.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(context!!)

        mainAdapter = MainAdapter(mList)

        recyclerView.adapter = mainAdapter
    }

    // _________________________CLASS_1_____________________________
    inner class MainAdapter(private val categoryRows: java.util.ArrayList<java.util.HashMap<String, Any>>?) : RecyclerView.Adapter<MainAdapter.MainViewHolder>() {

        /**
         * Replaced with a fresh pool each time a row 2 or row 3+ holder is created; the next bind
         * hands it to that nested list.
         */
        private var recycledViewPool: RecyclerView.RecycledViewPool? = null

        /**
         * Positions 3 and above get super.getItemViewType, which returns 0, and that is matched by
         * the else branches in onCreateViewHolder and the holder's init.
         */
        private val recipeViewType = 1
        private val headerViewType = 2
        private val categoryViewType = 3
        /**
         * A null list gives 0 rows, an empty one 3, and otherwise 3 plus its size.
         */
        override fun getItemCount(): Int {
            if (categoryRows == null) {
                return 0
            }
            return if (categoryRows.size != 0) {
                3 + categoryRows.size
            } else {
                3
            }
        }

        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> headerViewType
                1 -> recipeViewType
                2 -> categoryViewType
                else -> super.getItemViewType(position)
            }
        }

        override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
            when (position) {
                0 -> {
                    // The header shows only when the first recipe's mealMenuFlag is non-zero; each
                    // card passes its own fixed code to openCategory.
                    if (HomeActivity.recipeList[0].mealMenuFlag != 0) {
                        holder.getBreakfastButton()!!.setOnClickListener { v: View ->
                            val parentAction = activity as HomeActivity
                            parentAction.openCategory(100)
                        }

                        holder.getLunchButton()!!.setOnClickListener { v: View ->
                            val parentAction = activity as HomeActivity
                            parentAction.openCategory(102)
                        }

                        holder.getDinnerButton()!!.setOnClickListener { v: View ->
                            val parentAction = activity as HomeActivity
                            parentAction.openCategory(103)
                        }

                        holder.getSupperButton()!!.setOnClickListener { v: View ->
                            val parentAction = activity as HomeActivity
                            parentAction.openCategory(101)
                        }
                    } else {
                         // Both zero height and GONE are set so the hidden row leaves no gap in
                         // the list.
                         val layoutParams = holder.itemView.layoutParams
                            layoutParams.height = 0
                            holder.itemView.layoutParams = layoutParams
                            holder.itemView.visibility = View.GONE
                    }
                }
                1 -> {
                    holder.getTitleText()!!.text = HomeActivity.recipeList[recipeIndex].title

                    val imageLoader = RecipeImageLoader()

                    // Loads the large image by recipe number.
                    imageLoader.loadLargeImage(HomeActivity.recipeList[recipeIndex].number.toString(), holder.getRecipeImage()!!, context!!)
                    // нажатие на карточку рецепта
                    holder.getRecipeCard()!!.setOnClickListener { view ->
                        val parentAction = activity as HomeActivity
                        // Opens the recipe by its position field, not by the list index.
                        parentAction.openRecipe(HomeActivity.recipeList[recipeIndex].position)
                    }

                    holder.getKolText()!!.text = ratingCount.toString()
                    // Whole averages show without decimals and others with one: 4.0 shows "4" and
                    // 3.6666667 shows "3.7".
                    if (floor(averageStars.toDouble()) == averageStars.toDouble()) {
                        holder.getMarkText()!!.text = roundToDecimals(averageStars, 0).toString()
                    } else {
                        holder.getMarkText()!!.text = roundToDecimals(averageStars, 1).toString()
                    }

                    // Counts lines after splitting on "\n" and dropping trailing empty pieces, so
                    // "a\nb\n" counts 2.
                    holder.getIngredientsText()!!.text = getString(R.string.ingredientsPlusSteps, HomeActivity.recipeList[recipeIndex].ingredients.split("\n").dropLastWhile { it.isEmpty() }.size.toString(),
                        HomeActivity.recipeList[recipeIndex].steps.split("\n").dropLastWhile { it.isEmpty() }.size.toString())

                    // Heart state is a substring test on the separator-joined string; the
                    // six-character padding gives every id the same width.
                    if (favorites!!.contains(padId(HomeActivity.recipeList[recipeIndex].number.toString()))) {
                        holder.getFavorButton()!!.setImageResource(R.drawable.ic_heart_black_24dp)
                        holder.getFavorButton()!!.setColorFilter(ContextCompat.getColor(context!!, R.color.activeFavor))
                    } else {
                        holder.getFavorButton()!!.setImageResource(R.drawable.ic_heart_outline_black_24dp)
                        holder.getFavorButton()!!.setColorFilter(ContextCompat.getColor(context!!, R.color.tintForIcon))
                    }

                    // Toggles using the current favorites string, updates the icon at once, then
                    // writes preferences and, when signed in, the database.
                    holder.getFavorButton()!!.setOnClickListener { v ->
                        val editor = settings.edit()
                        if (favorites!!.contains(padId(HomeActivity.recipeList[recipeIndex].number.toString()))) {
                            holder.getFavorButton()!!.setImageResource(R.drawable.ic_heart_outline_black_24dp)
                            holder.getFavorButton()!!.setColorFilter(ContextCompat.getColor(context!!, R.color.tintForIcon))

                            // Removes the id together with its trailing "*": removing 000012 from
                            // "000012*000345*" leaves "000345*".
                            favorites = favorites!!.replace(padId(HomeActivity.recipeList[recipeIndex].number.toString()) + "*", "")

                            // Stored form without separators, for example "000345".
                            val savedFavorites = favorites!!.replace("*", "")

                            editor.putString(prefKey, savedFavorites)
                            editor.apply()

                            favoritesRef?.setValue(savedFavorites)

                            showSnackbar(this@HomeFragment.getString(R.string.dellFromFavorites))
                        } else {
                            holder.getFavorButton()!!.setImageResource(R.drawable.ic_heart_black_24dp)
                            holder.getFavorButton()!!.setColorFilter(ContextCompat.getColor(context!!, R.color.activeFavor))

                            // Stored form is the existing ids without separators plus the new id;
                            // the in-memory string gets the id and a "*" only after the writes.
                            val savedFavorites = favorites!!.replace("*", "") + padId(HomeActivity.recipeList[recipeIndex].number.toString())

                            editor.putString(prefKey, savedFavorites)
                            editor.apply()

                            favoritesRef?.setValue(savedFavorites)

                            favorites = favorites + padId(HomeActivity.recipeList[recipeIndex].number.toString()) + "*"
                            showSnackbar(this@HomeFragment.getString(R.string.addedToFavorites))
                        }
                    }

                    // Shares the daily recipe.
                    holder.getShareButton()!!.setOnClickListener { v ->
                        shareRecipe(HomeActivity.recipeList[recipeIndex].number.toString())
                    }
                }
                2 -> {
                    // The strip shows only when the last recipe's newRecipesFlag is non-zero;
                    // otherwise the row is collapsed like the header.
                    if (HomeActivity.recipeList.last().newRecipesFlag != 0) {
                        holder.getNewRecipesRecycle()!!.setHasFixedSize(true)
                        holder.getNewRecipesRecycle()!!.setRecycledViewPool(recycledViewPool)
                        holder.getCategoryName()!!.text = getString(R.string.textNewRecipes)
                        val linearLayoutManager = LinearLayoutManager(context!!, LinearLayoutManager.HORIZONTAL, false)
                        // Prefetches three items, matching the three picks.
                        linearLayoutManager.setInitialPrefetchItemCount(3)
                        holder.getNewRecipesRecycle()!!.layoutManager = linearLayoutManager

                        // создаем экземпляр адаптера
                        val randomAdapter = RandomAdapter(randomList)
                        holder.getNewRecipesRecycle()!!.adapter = randomAdapter

                        holder.getSeeMoreButton()!!.setOnClickListener { v: View ->
                            val parentAction = activity as HomeActivity
                            // Opens the full new-recipes screen.
                            parentAction.openNewRecipes()
                        }
                    } else {
                        val layoutParams = holder.itemView.layoutParams
                        layoutParams.height = 0
                        holder.itemView.layoutParams = layoutParams
                        holder.itemView.visibility = View.GONE
                    }
                }
                // Only position 3 binds the grid; with the one-entry list built in
                // initCategoryList there is no later row.
                3 -> {
                    holder.getCategoryName()!!.text = getText(R.string.textCategory)

                    // CategoryAdapter reads only the size of this list: four entries give four
                    // tiles.
                    val tiles: ArrayList<Int> = arrayListOf(0, 0, 0, 0)

                    holder.getCategoryRecycle()!!.setRecycledViewPool(recycledViewPool)
                    // Declared as LinearLayoutManager, which GridLayoutManager extends, to call
                    // setInitialPrefetchItemCount; it lays tiles out in two columns.
                    val gridLayoutManager: LinearLayoutManager = GridLayoutManager(context!!, 2)
                    gridLayoutManager.setInitialPrefetchItemCount(3)
                    holder.getCategoryRecycle()!!.layoutManager = gridLayoutManager

                    // создаем экземпляр адаптера
                    val categoryAdapter = CategoryAdapter(tiles)
                    holder.getCategoryRecycle()!!.adapter =categoryAdapter
                }
            }
        }

        /**
         * Picks the layout by view type; the else branch serves type 0 from rows 3 and above.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
            val view = when (viewType) {
                recipeViewType -> {
                    LayoutInflater.from(parent.context).inflate(R.layout.item_for_main_daily, parent, false)
                }
                headerViewType -> {
                    LayoutInflater.from(parent.context).inflate(R.layout.item_for_menu, parent, false)
                }
                categoryViewType -> {
                    LayoutInflater.from(parent.context).inflate(R.layout.item_menu_with_recycleview_new, parent, false)
                }
                else -> {
                    LayoutInflater.from(parent.context).inflate(R.layout.item_menu_with_recycleview_category, parent, false)
                }
            }
            // The view type tells the holder which views to look up; getters for other row types
            // return null, so each bind branch uses only its own row's getters with !!.
            return MainViewHolder(view, viewType)
        }

        /**
         * Called from the holder's init, which sets a fresh pool for rows 2 and 3+.
         */
        fun setRecycledViewPool(recycledViewPool: RecyclerView.RecycledViewPool?) {
            this.recycledViewPool = recycledViewPool
        }

        /**
         * All views are nullable; init fills only those belonging to the given row type.
         */
        inner class MainViewHolder(itemView: View, itemType: Int) : RecyclerView.ViewHolder(itemView) {
            private var breakfastButton: CardView? = null
            fun getBreakfastButton(): CardView? {
                return breakfastButton
            }

            private var lunchButton: CardView? = null
            fun getLunchButton(): CardView? {
                return lunchButton
            }

            private var dinnerButton: CardView? = null
            fun getDinnerButton(): CardView? {
                return dinnerButton
            }

            private var supperButton: CardView? = null
            fun getSupperButton(): CardView? {
                return supperButton
            }

            private var titleText: TextView? = null
            fun getTitleText(): TextView? {
                return titleText
            }

            private var recipeImage: SelectableRoundedImageView? = null
            fun getRecipeImage(): SelectableRoundedImageView? {
                return recipeImage
            }

            private var kolText: TextView? = null
            fun getKolText(): TextView? {
                return kolText
            }

            private var markText: TextView? = null
            fun getMarkText(): TextView? {
                return markText
            }

            private var recipeCard: CardView? = null
            fun getRecipeCard(): CardView? {
                return recipeCard
            }

            private var ingredientsText: TextView? = null
            fun getIngredientsText(): TextView? {
                return ingredientsText
            }

            private var favorButton: ImageView? = null
            fun getFavorButton(): ImageView? {
                return favorButton
            }

            private var shareButton: ImageView? = null
            fun getShareButton(): ImageView? {
                return shareButton
            }

            private var categoryName: TextView? = null
            fun getCategoryName(): TextView? {
                return categoryName
            }

            private var categoryRecycle: RecyclerView? = null
            fun getCategoryRecycle(): RecyclerView? {
                return categoryRecycle
            }

            private var newRecipesRecycle: RecyclerView? = null
            fun getNewRecipesRecycle(): RecyclerView? {
                return newRecipesRecycle
            }

            private var seeMoreButton: TextView? = null
            fun getSeeMoreButton(): TextView? {
                return seeMoreButton
            }

            /**
             * Looks up views once per holder, by row type.
             */
            init {
                when(itemType) {
                    recipeViewType -> {
                        titleText = itemView.findViewById(R.id.textTitle)
                        recipeImage = itemView.findViewById(R.id.imageRecipe)
                        kolText = itemView.findViewById(R.id.textKol)
                        markText = itemView.findViewById(R.id.textMark)
                        recipeCard = itemView.findViewById(R.id.cardView)
                        ingredientsText = itemView.findViewById(R.id.textIngredients)
                        favorButton = itemView.findViewById(R.id.buttonFavor)
                        shareButton = itemView.findViewById(R.id.buttonShare)
                    }
                    headerViewType -> {
                        breakfastButton = itemView.findViewById(R.id.breakfastButton)
                        lunchButton = itemView.findViewById(R.id.lunchButton)
                        dinnerButton = itemView.findViewById(R.id.dinnerButton)
                        supperButton = itemView.findViewById(R.id.supperButton)
                    }
                    categoryViewType -> {
                        categoryName = itemView.findViewById(R.id.nameCategory)
                        newRecipesRecycle = itemView.findViewById(R.id.recycleView)
                        seeMoreButton = itemView.findViewById(R.id.buttonSeeMore)
                        // The nested lists of row 2 and of the category rows have their own views
                        // under the same id, R.id.recycleView.
                        setRecycledViewPool(RecyclerView.RecycledViewPool())
                    }
                    else -> {
                        categoryName = itemView.findViewById(R.id.nameCategory)
                        categoryRecycle = itemView.findViewById(R.id.recycleView)
                        setRecycledViewPool(RecyclerView.RecycledViewPool())
                    }
                }
            }
        }
    }


    // _________________________CLASS_2_____________________________
    inner class CategoryAdapter(private val tiles: java.util.ArrayList<Int>?) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

        /**
         * A null or empty list gives 0 tiles, otherwise one per entry.
         */
        override fun getItemCount(): Int {
            if (tiles == null) {
                return 0
            }
            return if (tiles.size != 0) {
                tiles.size
            } else {
                0
            }
        }

        override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
            val imageLoader = RecipeImageLoader()

            // Positions above 4 return from onBindViewHolder here, before the click listener and
            // title are set.
            imageLoader.loadImage(when(position) {
                0 -> getString(R.string.imageCategory1)
                1 -> getString(R.string.imageCategory2)
                2 -> getString(R.string.imageCategory3)
                3 -> getString(R.string.imageCategory4)
                4 -> getString(R.string.imageCategory5)
                else -> return
            }, holder.getCategoryImage(), context!!)

            // The tile's position (0 to 4) is passed as is to openCategory.
            holder.itemView.setOnClickListener {
                when(position) {
                    0 -> {
                        val parentAction = activity as HomeActivity
                        parentAction.openCategory(position)
                    }
                    1 -> {
                        val parentAction = activity as HomeActivity
                        parentAction.openCategory(position)
                    }
                    2 -> {
                        val parentAction = activity as HomeActivity
                        parentAction.openCategory(position)
                    }
                    3 -> {
                        val parentAction = activity as HomeActivity
                        parentAction.openCategory(position)
                    }
                    4 -> {
                        val parentAction = activity as HomeActivity
                        parentAction.openCategory(position)
                    }
                }
            }

            // The else branch applies only at position 4, since higher positions returned earlier.
            holder.getCategoryTitle().text = this@HomeFragment.getString(when(position) {
                0 -> R.string.textCategory1
                1 -> R.string.textCategory2
                2 -> R.string.textCategory3
                3 -> R.string.textCategory4
                else -> R.string.textCategory5
            })
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
            // One tile layout for every position.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_for_main_category, parent, false)
            return CategoryViewHolder(view, viewType)
        }

        /**
         * Looks up the image and title once when the holder is created.
         */
        inner class CategoryViewHolder(itemView: View, itemType: Int) : RecyclerView.ViewHolder(itemView) {

            private var categoryImage: SelectableRoundedImageView
            fun getCategoryImage(): SelectableRoundedImageView {
                return categoryImage
            }
            private var categoryTitle: TextView
            fun getCategoryTitle(): TextView {
                return categoryTitle
            }

            init {
                categoryImage = itemView.findViewById(R.id.imageRecipe)
                categoryTitle = itemView.findViewById(R.id.textCategory)
            }
        }
    }

    // _________________________CLASS_3_____________________________
    inner class RandomAdapter(private val recipeIndexes: java.util.ArrayList<Int>?) : RecyclerView.Adapter<RandomAdapter.RandomViewHolder>() {

        override fun getItemCount(): Int {
            if (recipeIndexes == null) {
                return 0
            }
            // One card per index.
            return recipeIndexes.size
        }

        override fun onBindViewHolder(holder: RandomViewHolder, position: Int) {
            // Title, image, ratings and ingredient count all come from the recipe at
            // recipeIndexes[position].
            holder.getTitleText().text = HomeActivity.recipeList[recipeIndexes!![position]].title

            val imageLoader = RecipeImageLoader()

            imageLoader.loadImage(HomeActivity.recipeList[recipeIndexes[position]].number.toString(), holder.getRecipeImage(), context!!)

            holder.itemView.setOnClickListener { v ->
                val parentAction = activity as HomeActivity
                // Opens the recipe by its position field.
                parentAction.openRecipe(HomeActivity.recipeList[recipeIndexes[position]].position)
            }

            // Shows 0 until this recipe's ratings listener fills the slot.
            holder.getKolText().text = newFeedbackCounts[position].toString()

            // Same formatting as the daily card: 4.0 shows "4" and 3.6666667 shows "3.7".
            if (floor(newStarRatings[position].toDouble()) == newStarRatings[position].toDouble()) {
                holder.getMarkText().text = roundToDecimals(newStarRatings[position], 0).toString()
            } else {
                holder.getMarkText().text = roundToDecimals(newStarRatings[position], 1).toString()
            }

            // Line counts as on the daily card, with trailing empty lines dropped.
            holder.getIngredientsText().text = getString(R.string.ingredientsPlusSteps, HomeActivity.recipeList[recipeIndexes[position]].ingredients.split("\n").dropLastWhile { it.isEmpty() }.size.toString(),
                HomeActivity.recipeList[recipeIndexes[position]].steps.split("\n").dropLastWhile { it.isEmpty() }.size.toString())

            // Same substring test on the padded id as the daily card.
            if (favorites!!.contains(padId(HomeActivity.recipeList[recipeIndexes[position]].number.toString()))) {
                holder.getFavorButton().setImageResource(R.drawable.ic_heart_black_24dp)
                holder.getFavorButton().setColorFilter(ContextCompat.getColor(context!!, R.color.activeFavor))
            } else {
                holder.getFavorButton().setImageResource(R.drawable.ic_heart_outline_black_24dp)
                holder.getFavorButton().setColorFilter(ContextCompat.getColor(context!!, R.color.tintForIcon))
            }

            // Same toggle as the daily card, for this card's recipe: remove with its "*" or
            // append, then write preferences and, when signed in, the database.
            holder.getFavorButton().setOnClickListener { v ->
                val editor = settings.edit()
                if (favorites!!.contains(padId(HomeActivity.recipeList[recipeIndexes[position]].number.toString()))) {
                    holder.getFavorButton().setImageResource(R.drawable.ic_heart_outline_black_24dp)
                    holder.getFavorButton().setColorFilter(ContextCompat.getColor(context!!, R.color.tintForIcon))

                    favorites = favorites!!.replace(padId(HomeActivity.recipeList[recipeIndexes[position]].number.toString()) + "*", "")

                    val savedFavorites = favorites!!.replace("*", "")

                    editor.putString(prefKey, savedFavorites)
                    editor.apply()

                    favoritesRef?.setValue(savedFavorites)

                    showSnackbar(this@HomeFragment.getString(R.string.dellFromFavorites))
                } else {
                    holder.getFavorButton().setImageResource(R.drawable.ic_heart_black_24dp)
                    holder.getFavorButton().setColorFilter(ContextCompat.getColor(context!!, R.color.activeFavor))

                    val savedFavorites = favorites!!.replace("*", "") + padId(HomeActivity.recipeList[recipeIndexes[position]].number.toString())

                    editor.putString(prefKey, savedFavorites)
                    editor.apply()

                    favoritesRef?.setValue(savedFavorites)

                    favorites = favorites + padId(HomeActivity.recipeList[recipeIndexes[position]].number.toString()) + "*"
                    showSnackbar(this@HomeFragment.getString(R.string.addedToFavorites))
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RandomViewHolder {
            // One card layout per recipe.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_for_random_list, parent, false)
            return RandomViewHolder(view, viewType)
        }

        /**
         * Looks up the card's views once when the holder is created.
         */
        inner class RandomViewHolder(itemView: View, itemType: Int) : RecyclerView.ViewHolder(itemView) {
            private var titleText: TextView
            fun getTitleText(): TextView {
                return titleText
            }

            private var recipeImage: SelectableRoundedImageView
            fun getRecipeImage(): SelectableRoundedImageView {
                return recipeImage
            }

            private var kolText: TextView
            fun getKolText(): TextView {
                return kolText
            }

            private var markText: TextView
            fun getMarkText(): TextView {
                return markText
            }

            private var ingredientsText: TextView
            fun getIngredientsText(): TextView {
                return ingredientsText
            }

            private var favorButton: ImageView
            fun getFavorButton(): ImageView {
                return favorButton
            }

            init {
                titleText = itemView.findViewById(R.id.textTitle)
                recipeImage = itemView.findViewById(R.id.imageRecipe)
                kolText = itemView.findViewById(R.id.textKol)
                markText = itemView.findViewById(R.id.textMark)
                ingredientsText = itemView.findViewById(R.id.textIngredients)
                favorButton = itemView.findViewById(R.id.buttonFavor)
            }
        }
    }

}
