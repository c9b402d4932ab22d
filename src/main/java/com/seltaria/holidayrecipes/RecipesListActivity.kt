/*
 * Shows the recipes of one category or meal type as a scrolling list, each row with an image,
 * title, ingredients and a star rating kept live from Firebase. onCreate reads the category extra,
 * fills selectedRecipes from the shared HomeActivity.recipeList, then builds recipeMaps and the
 * parallel starRatings and reviewCounts lists, all indexed by list position. The adapter reads
 * those lists and selectedRecipes by the same index and adds one footer row sized to the ad
 * banner. loadPostCounts then attaches one database listener per recipe that overwrites its index
 * and refreshes that row, so the adapter and databaseRef must exist before it runs.
 */
package com.seltaria.holidayrecipes

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.hedgehog.ratingbar.RatingBar
import com.joooonho.SelectableRoundedImageView
import app.home.Recipe
import app.home.RecipeLoader

import java.math.BigDecimal
import java.util.concurrent.TimeUnit

class RecipesListActivity : AppCompatActivity() {
    /**
     * Set to this activity in onCreate before the recipe loader and the RecyclerView setup read
     * it; the adapter also uses it to measure the banner height.
     */
    lateinit var context: Context
        private set
    private lateinit var premiumPrefs: SharedPreferences
    private lateinit var userPostsRef: DatabaseReference
    private lateinit var adapter: RecipesAdapter
    /**
     * Nullable because it is only found in onCreate; the lifecycle callbacks use safe calls, while
     * setupAds asserts it is present.
     */
    private var adView: AdView? = null
    /**
     * One map per selected recipe under the TITLE and NUMBER keys, in the same order as
     * selectedRecipes; the adapter holds this same list.
     */
    private lateinit var recipeMaps: ArrayList<HashMap<String, Any>>
    /**
     * Values 0 to 13 select a recipe category, 100 to 103 a meal type; onCreate and setupToolbar
     * both branch on it.
     */
    private var category: Int = 0
    private lateinit var toolbar: Toolbar
    private lateinit var databaseRef: DatabaseReference
    private lateinit var analytics: FirebaseAnalytics
    private var numberKey = "NUMBER"
    private val titleKey = "TITLE"
    /**
     * Average stars and review counts per row, index-aligned with recipeMaps; both start at zero
     * and are overwritten by the database listeners.
     */
    val starRatings: ArrayList<Float> = ArrayList()
    val reviewCounts: ArrayList<Int> = ArrayList()
    private val premiumPrefsName: String = "premium"
    private val numbersKey: String = "numbers"

    /**
     * Recipes matching category, in the order of HomeActivity.recipeList; the ingredients text and
     * the click handler index into it by row position.
     */
    private val selectedRecipes = ArrayList<Recipe>()

    private fun setupToolbar() {

        toolbar = findViewById(R.id.toolbar)
        toolbar.setTitleTextAppearance(this, R.style.OpenSansTextAppearance)

        // Maps category to its title string, e.g. 5 gives textCategory6 and 101 gives textSupper;
        // any other value leaves the toolbar title untouched.
        val titleRes = when (category) {
            0 -> R.string.textCategory1
            1 -> R.string.textCategory2
            2 -> R.string.textCategory3
            3 -> R.string.textCategory4
            4 -> R.string.textCategory5
            5 -> R.string.textCategory6
            6 -> R.string.textCategory7
            7 -> R.string.textCategory8
            8 -> R.string.textCategory9
            9 -> R.string.textCategory10
            10 -> R.string.textCategory11
            11 -> R.string.textCategory12
            12 -> R.string.textCategory13
            13 -> R.string.textCategory14
            100 -> R.string.textBreakfast
            101 -> R.string.textSupper
            102 -> R.string.textLunch
            103 -> R.string.textDinner
            else -> null
        }

        titleRes?.let { toolbar.title = getString(it) }

        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_black_24dp)
        toolbar.setTitleTextColor(Color.BLACK)
        setSupportActionBar(toolbar)
        // The non-null assertion depends on setSupportActionBar having run on the line before.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    inner class RecipesAdapter(
        private val recipes: ArrayList<HashMap<String, Any>>?
    ) : RecyclerView.Adapter<RecipesAdapter.RecipeViewHolder>() {

        /**
         * Every other position keeps the default type 0 from super, so only the footer differs.
         */
        private val footerViewType = 1

        override fun onBindViewHolder(holder: RecipeViewHolder, position: Int) {
            // Skips the footer row, whose holder never looked up its views and would throw on any
            // access to them.
            if (position < recipes!!.size) {
                holder.ratingBar.setStar(starRatings[position])

                holder.kolView.text = "(" + reviewCounts[position].toString() + ")"

                // With no reviews the average is still 0f, so a plain zero is shown; otherwise the
                // average is rounded to one decimal, e.g. 4.3333 shows as 4.3.
                holder.markView.text = if (reviewCounts[position] > 0) {
                    roundRating(starRatings[position], 1).toString()
                } else {
                    "0"
                }

                // Newlines in the ingredients are turned into spaces so they read as one line.
                holder.ingredientsView.text = getString(R.string.textIngr) + " " +
                        selectedRecipes[position].ingredients.replace("\n", " ")

                loadImage(recipes.get(position)[numberKey].toString(), holder.imageView)

                holder.titleView.text = recipes.get(position)[titleKey] as CharSequence?
                holder.layout.setOnClickListener {

                    if (position < recipeMaps.size) {
                        // RecipeActivity receives a one-element list of Recipe under the numRecipe
                        // extra.
                        val inte = Intent(this@RecipesListActivity, RecipeActivity::class.java)

                        val list = ArrayList<Recipe>()
                        // The click listener captures the bind-time position; padding it to six
                        // digits and parsing back yields the same index, e.g. 7 becomes 000007
                        // then 7, so the opened recipe is the one shown in this row.
                        list.add(selectedRecipes[padNumber(position.toString()).toInt()])
                        inte.putExtra("numRecipe", list)

                        startActivity(inte)
                    }

                }

            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
            val itemView: View

            // Footer rows get a transparent spacer; a banner hidden with INVISIBLE still takes its
            // layout space, so the footer height applies whether or not ads are shown.
            if (viewType == footerViewType) {
                itemView = LayoutInflater.from(parent.context).inflate(
                    R.layout.transparent_footer,
                    parent, false)
                val layout = itemView.findViewById<LinearLayout>(R.id.layout)
                if (adView != null) {
                    // footer as tall as the banner, so the last item is not hidden under it
                    val bannerHeight = adView!!.getAdSize().getHeightInPixels(context)
                    val params = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        bannerHeight)
                    layout.setLayoutParams(params)
                }
            } else {
                itemView = LayoutInflater.from(parent.context).inflate(
                    R.layout.item_for_recipes_list, parent, false)

            }
            return RecipeViewHolder(itemView, viewType)

        }

        /**
         * One row per recipe plus one footer, so an empty list still shows just the footer and a
         * null list shows nothing.
         */
        override fun getItemCount(): Int {
            if (recipes == null) {
                return 0
            }
            return if (recipes.size != 0) {
                1 + recipes.size
            }else{
                1
            }
        }

        override fun getItemViewType(position: Int): Int {
            // The row at index recipes.size, one past the last recipe, is the footer.
            return if (position == recipes!!.size || position == recipes.size + 1) {
                footerViewType
            } else {
                super.getItemViewType(position)
            }
        }

        /**
         * Holds a row's views; for footer rows the lateinit fields stay unset, so onBindViewHolder
         * must not touch them.
         */
        inner class RecipeViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {

            lateinit var ratingBar: RatingBar
                private set
            lateinit var kolView: TextView
                private set
            lateinit var markView: TextView
                private set
            lateinit var imageView: SelectableRoundedImageView
                private set
            lateinit var titleView: TextView
                private set
            lateinit var ingredientsView: TextView
                private set
            lateinit var layout: RelativeLayout
                private set

            init {
                if (viewType != footerViewType) {
                    ratingBar = itemView.findViewById(R.id.ratingBar)
                    kolView = itemView.findViewById(R.id.textKol)
                    markView = itemView.findViewById(R.id.textMark)
                    imageView = itemView.findViewById(R.id.imageRecipe)
                    titleView = itemView.findViewById(R.id.textTitle)
                    ingredientsView = itemView.findViewById(R.id.textIngredients)
                    layout = itemView.findViewById(R.id.relative)
                }
            }
        }
    }

    /**
     * Ad free when the premium preferences hold a non-empty numbers entry, or failing that when a
     * reward is still active; it also caches the premium preferences in premiumPrefs.
     */
    private fun isAdFree(): Boolean {
        premiumPrefs = getSharedPreferences(premiumPrefsName, MODE_PRIVATE)
        var s = "" // default value

        if (premiumPrefs.contains(numbersKey)) {
            s = premiumPrefs.getString(numbersKey, "")!!
        }

        if (s.isEmpty() && isRewardActive()) {
            s = "1" // treat as premium mode
        }

        return s.isNotEmpty()
    }

    /**
     * The reward preferences store a millisecond timestamp as text under numbers; it counts as
     * active for 24 hours after that time, e.g. a value stored one hour ago returns true. Strings
     * of length 0 or 1 count as no reward.
     */
    private fun isRewardActive(): Boolean {
        val currentMillis = System.currentTimeMillis()
        val prefs = getSharedPreferences("reward", MODE_PRIVATE)

        val stored = if (prefs.contains("numbers")) {
            prefs.getString("numbers", "")
        } else ""

        return stored!!.length > 1 && currentMillis - stored.toLong() < TimeUnit.DAYS.toMillis(1)
    }

    /**
     * Rebuilds recipeMaps from selectedRecipes and appends a zero rating and count for each recipe
     * in the same loop, so the lists share indices before the adapter and listeners use them.
     */
    private fun buildRecipeMaps() {
        recipeMaps = ArrayList()

        for (i in 0 until selectedRecipes.size) {
            val temp = HashMap<String, Any>()
            temp[titleKey] = selectedRecipes[i].title
            temp[numberKey] = selectedRecipes[i].number.toString()
            recipeMaps.add(temp)

            reviewCounts.add(0)
            starRatings.add(0f)

        }
    }

    /**
     * Premium or rewarded users get the banner hidden but not removed; everyone else loads a
     * default ad request. adView must already be found.
     */
    private fun setupAds() {
        if (isAdFree()) {
            adView!!.visibility = View.INVISIBLE
        } else {
            val request = AdRequest.Builder()
                .build()

            adView!!.loadAd(request)
            adView!!.setAdListener(RecipesAdListener())

        }
    }

    /**
     * Adds no overrides, so ad events fall through to the empty defaults of AdListener.
     */
    internal class RecipesAdListener : AdListener()

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_list, menu)
        /**
         * The first menu item opens search; returning false lets the normal menu item dispatch
         * continue after the click.
         */
        menu.getItem(0).setOnMenuItemClickListener {
            openSearchActivity()
            false
        }

        /**
         * Returning true makes the inflated menu show.
         */
        return true
    }

    private fun openSearchActivity() {
        val inte = Intent(this, SearchActivity::class.java)
        startActivity(inte)
    }

    private fun setupRecyclerView() {
        val recyclerView = findViewById<RecyclerView>(R.id.recycleView)
        // Row changes never resize the list itself, so the RecyclerView can skip re-measuring it.
        recyclerView.setHasFixedSize(true)
        val manager = LinearLayoutManager(context)
        recyclerView.setLayoutManager(manager)

        // The adapter keeps a reference to recipeMaps rather than a copy, so buildRecipeMaps must
        // run first.
        adapter = RecipesAdapter(recipeMaps)
        recyclerView.setAdapter(adapter)
    }

    /**
     * Clears this screen's filtered recipes and releases the banner; pause and resume below
     * forward the activity state to the ad view.
     */
    override fun onDestroy() {
        selectedRecipes.clear()
        adView?.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        adView?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
    }

    fun loadImage(num: String, image: ImageView) {
        val path = StringBuilder()
        val numImage = padNumber(num)
        // The URL is the base URL, then the database path, then images/img, the six-digit number
        // and .jpg, e.g. number 42 gives a name ending in images/img000042.jpg.
        path.append(getText(R.string.url_for_recipes).toString())
        path.append(getText(R.string.path_to_database))
        path.append("images/img")
        path.append(numImage)
        path.append(".jpg")
        val imageUrl = path.toString()

        // Glide shows empty_image until loading finishes, caches both source and resized images on
        // disk, and loads at 256 by 256 pixels with center cropping.
        Glide.with(this)
            .load(imageUrl)
            .apply(
                RequestOptions().placeholder(R.drawable.empty_image)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(256, 256)
            )
            .into(image)
    }

    private fun loadPostCounts() {

        // One listener per recipe; each writes only its own index i.
        for (i in recipeMaps.indices) {

            val num = recipeMaps.get(i)[numberKey] as String
            val numberString = padNumber(num)

            // Each recipe's reviews live under the posts database name, then user-posts, then the
            // six-digit number; the field keeps only the last reference built in this loop.
            userPostsRef = databaseRef
                .child(getText(R.string.name_database_posts).toString())
                .child("user-posts")
                .child(numberString)
            // keepSynced keeps a local copy of this path updated with the server.
            userPostsRef.keepSynced(true)
            // Resetting here means a row shows zero until its first snapshot arrives.
            reviewCounts[i] = 0
            starRatings[i] = 0f

            userPostsRef.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(datasnapshot: DataSnapshot) {
                    // Each child of the path is one post; count is both the review count and the
                    // divisor.
                    val count = datasnapshot.childrenCount.toInt()
                    if (count > 0) {

                        val snapshot = datasnapshot.value as Map<*, *>?

                        val posts = snapshot!!.values.toTypedArray()
                        var starTotal = 0f

                        // Posts lacking starCount add nothing but still count in the divisor, e.g.
                        // stars 5 and 4 plus one post without stars give 9 / 3 = 3.0.
                        for (j in 0 until count) {
                            val post = posts[j] as HashMap<*, *>
                            if (post["starCount"] != null) {

                                val postStars = post["starCount"] as Long

                                starTotal += postStars
                            }

                        }

                        reviewCounts[i] = count

                        starRatings[i] = starTotal / count

                    }

                    // Runs on every data change, including an empty path, so the row reflects the
                    // current values.
                    adapter.notifyItemChanged(i)

                }

                // Errors are ignored, so the row keeps whatever values it last had.
                override fun onCancelled(databaseError: DatabaseError) {

                }
            })

        }

    }

    /**
     * Logs the list_screen event and sets databaseRef, which loadPostCounts needs, so this must
     * run before it.
     */
    private fun initAnalytics() {

        analytics = FirebaseAnalytics.getInstance(this)

        val bundle = Bundle()
        bundle.putString("full_text", "list screen")
        analytics.logEvent("list_screen", bundle)

        val instance = FirebaseDatabase.getInstance()
        databaseRef = instance.reference

    }

    // left-pads the number with zeros to six digits
    fun padNumber(number: String): String {
        // Each check adds one zero while the string is shorter than six, up to five zeros; e.g. 42
        // becomes 000042, and strings of six or more characters come back unchanged.
        var str = number
        if (str.length < 6) {
            str = "0$str"
        }
        if (str.length < 6) {
            str = "0$str"
        }
        if (str.length < 6) {
            str = "0$str"
        }
        if (str.length < 6) {
            str = "0$str"
        }
        if (str.length < 6) {
            str = "0$str"
        }

        return str
    }

    /**
     * Built from the float's string form so the shown decimal digits are rounded, not its binary
     * expansion; HALF_UP turns 3.25 into 3.3 at one decimal.
     */
    fun roundRating(rating: Float, decimals: Int): BigDecimal {
        return BigDecimal(rating.toString())
            .setScale(decimals, BigDecimal.ROUND_HALF_UP)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recipes_list)

        if (intent != null) {
            // A missing extra defaults to category 0.
            category = intent.getIntExtra("numCategory", 0)
        }

        // Must be found before setupAds, which asserts it is non-null.
        adView = findViewById(R.id.adView)

        setupAds()
        initAnalytics()

        setupToolbar()

        // Set after setupToolbar but before the loader, the RecyclerView and any view holder,
        // which all need it.
        context = this@RecipesListActivity

        toolbar.setNavigationOnClickListener { onBackPressed() }

        //загружаем лист рецептов

        if (HomeActivity.recipeList.isEmpty()) {
            // The full recipe list is loaded only once and kept on HomeActivity for reuse by later
            // screens.
            HomeActivity.recipeList = RecipeLoader(context).load()
        }


        //фильтруем рецепты по категории
        if (category < 100) {
            // Categories below 100 match Recipe.category; 100 and above match mealType, using the
            // same numbers as the toolbar titles.
            for (i in HomeActivity.recipeList.indices) {
                if (HomeActivity.recipeList[i].category == category)
                    selectedRecipes.add(HomeActivity.recipeList[i])
            }
        } else {
            for (i in HomeActivity.recipeList.indices) {
                if (HomeActivity.recipeList[i].mealType == category)
                    selectedRecipes.add(
                        HomeActivity.recipeList[i]
                    )
            }
        }

        //создаём для них HashMap<> для списка

        buildRecipeMaps()

        // Runs after buildRecipeMaps so the adapter sees the filled lists, and before
        // loadPostCounts, whose listeners call adapter.notifyItemChanged.
        setupRecyclerView()

        loadPostCounts()

    }

}
