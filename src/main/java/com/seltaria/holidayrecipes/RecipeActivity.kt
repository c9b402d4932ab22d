/*
 * Shows one recipe and its reviews in a single list: the adapter's row 0 binds the recipe, and
 * each later row binds one snapshot that a live database listener keeps in the reviews list.
 * onCreate must set recipe and rootLayout before the adapter binds or the banner is placed. Each
 * open raises a saved counter that is shared with the ad listeners through an IntRef, and
 * onDestroy releases the ads the screen created.
 */
package com.seltaria.holidayrecipes

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.home.Recipe
import app.home.RecipeImageLoader
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.hedgehog.ratingbar.RatingBar
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * One recipe (the first of the "numRecipe" list): image, title, ingredients and steps, then its
 * reviews from <name_database_posts>/user-posts/<6-digit number>. A banner falls back from AdMob to
 * AppLovin, and every interstitialCount opens an interstitial is asked for.
 */
class RecipeActivity : AppCompatActivity() {

    val interstitialCount = 3
    /**
     * Built on demand by loadInterstitial or replaced through setInterstitialAd, and destroyed in
     * onDestroy.
     */
    var maxInterstitial: MaxInterstitialAd? = null
    val appContext: Context
        get() = this

    private lateinit var recipe: Recipe
    private lateinit var postsRef: DatabaseReference
    /**
     * Cleared and refilled on every database update; review row n shows reviews[n - 1].
     */
    private val reviews = ArrayList<DataSnapshot>()
    private val adapter = RecipeAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recipe)
        // The extra must be a list whose first element is a Recipe, as SearchActivity sends it;
        // anything else throws here.
        recipe = (intent.getSerializableExtra("numRecipe") as ArrayList<*>)[0] as Recipe
        // Stored in the companion, so a newer RecipeActivity replaces the layout an older one had
        // set.
        rootLayout = findViewById(R.id.mainLayout)

        val recyclerView = findViewById<RecyclerView>(R.id.recycle)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // Numbers are zero-padded to six digits, so recipe 151 reads user-posts/000151.
        postsRef = FirebaseDatabase.getInstance().reference.child(getString(R.string.name_database_posts))
            .child("user-posts").child("%06d".format(recipe.number))
        // Fires once with the current reviews and again after every change, including the user's
        // own push from leaveReview.
        postsRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                reviews.clear()
                reviews.addAll(dataSnapshot.children)
                adapter.notifyDataSetChanged()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })

        // Opens since the last interstitial, kept where InterstitialAdListener resets them.
        val opens = getSharedPreferences("openstointerstitial", Context.MODE_PRIVATE)
        // Boxed so the banner listener holds the same counter this screen just saved, not a copy
        // of its value.
        val counter = Ref.IntRef()
        // A missing key counts as 0, so the first open stores 1; a stored 2 becomes 3.
        counter.element = opens.getInt("numbers", 0) + 1
        opens.edit().putInt("numbers", counter.element).apply()

        if (!isAdFree()) {
            val banner = AdView(this)
            banner.id = ViewCompat.generateViewId()
            banner.adUnitId = getString(R.string.banner_home)
            banner.adSize = AdSize.BANNER
            // Added without layout parameters, so the layout supplies
            // ConstraintLayout.LayoutParams and the cast below holds; the three constraints centre
            // the banner along the bottom edge.
            rootLayout!!.addView(banner)
            val params = banner.layoutParams as ConstraintLayout.LayoutParams
            params.startToStart = R.id.mainLayout
            params.endToEnd = R.id.mainLayout
            params.bottomToBottom = R.id.mainLayout
            bannerAd = banner
            banner.adListener = GoogleBannerListener(counter, this, rootLayout!!, this)
            banner.loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * Destroys each ad the screen may hold and clears the shared banner fields, so the companion
     * no longer points at this screen's views.
     */
    override fun onDestroy() {
        bannerAd?.destroy()
        maxBannerAd?.destroy()
        maxInterstitial?.destroy()
        bannerAd = null
        maxBannerAd = null
        super.onDestroy()
    }

    // Ad-free as on the other screens: a purchase flag, or a rewarded day still running.
    private fun isAdFree(): Boolean {
        // Any non-empty premium value counts as bought; reward holds a start time in milliseconds.
        val premium = getSharedPreferences("premium", Context.MODE_PRIVATE).getString("numbers", "")!!
        val reward = getSharedPreferences("reward", Context.MODE_PRIVATE).getString("numbers", "")!!
        // With a reward saved 23 hours ago the difference is under 86,400,000 ms and ads stay off;
        // at 25 hours they return. Values of one character or fewer never count.
        return premium.isNotEmpty() ||
                (reward.length > 1 && System.currentTimeMillis() - reward.toLong() < TimeUnit.DAYS.toMillis(1))
    }

    /**
     * True for any context that is not an Activity; an Activity counts only while it is neither
     * finishing nor destroyed.
     */
    fun isContextAlive(context: Context): Boolean {
        return !(context is Activity && (context.isFinishing || context.isDestroyed))
    }

    /**
     * Passing null makes the next loadInterstitial build a fresh ad with a new listener.
     */
    fun setInterstitialAd(interstitialAd: MaxInterstitialAd?) {
        maxInterstitial = interstitialAd
    }

    fun loadInterstitial() {
        if (maxInterstitial == null) {
            maxInterstitial = MaxInterstitialAd(getString(R.string.appLovinInterstitial), this)
            maxInterstitial!!.setListener(InterstitialAdListener(Ref.DoubleRef(), this))
        }
        maxInterstitial!!.loadAd()
    }

    // Shows the interstitial once it is ready, and asks for one until then.
    fun openRecipeDetails() {
        // Comparing with true also covers a null ad, which falls through to loading.
        if (maxInterstitial?.isReady == true) {
            maxInterstitial!!.showAd()
        } else {
            loadInterstitial()
        }
    }

    // Signed in, a star count and text are pushed as a review; signed out, registration opens.
    private fun leaveReview() {
        val user = FirebaseAuth.getInstance().currentUser
        if (user == null) {
            val registration = Intent(this, RegistrationActivity::class.java)
            registration.putExtra("fromActivity", "Recipe")
            startActivity(registration)
            return
        }
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_review)
        dialog.findViewById<Button>(R.id.buttonSend).setOnClickListener {
            val post = HashMap<String, Any?>()
            post["uid"] = user.uid
            // A user with no display name is shown by email.
            post["author"] = user.displayName ?: user.email
            post["photo"] = user.photoUrl?.toString()
            post["body"] = dialog.findViewById<EditText>(R.id.textReview).text.toString()
            // The float rating is truncated, so 4.5 stars are saved as 4.
            post["starCount"] = dialog.findViewById<android.widget.RatingBar>(R.id.ratingReview).rating.toLong()
            // push() adds a new child key, and the live listener then delivers it so the list
            // rebinds. An empty review text is still sent.
            postsRef.push().setValue(post)
            dialog.dismiss()
        }
        dialog.show()
    }

    // Row 0 is the recipe itself; each row after it is one review.
    inner class RecipeAdapter : RecyclerView.Adapter<RecipeAdapter.RecipeViewHolder>() {

        override fun getItemCount(): Int {
            return 1 + reviews.size
        }

        override fun getItemViewType(position: Int): Int {
            return if (position == 0) 0 else 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
            val layout = if (viewType == 0) R.layout.item_recipe_header else R.layout.item_review
            return RecipeViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false), viewType)
        }

        override fun onBindViewHolder(holder: RecipeViewHolder, position: Int) {
            if (position == 0) {
                // The image loader gets the number unpadded, so recipe 151 is asked for as "151".
                RecipeImageLoader().loadLargeImage(recipe.number.toString(), holder.recipeImage, appContext)
                holder.titleText.text = recipe.title
                holder.bodyText.text = getString(R.string.recipeText, recipe.ingredients, recipe.steps)
                holder.reviewButton.setOnClickListener { leaveReview() }
            } else {
                // Row 3 shows reviews[2], because row 0 is the recipe.
                val review = reviews[position - 1]
                holder.titleText.text = review.child("author").value?.toString()
                holder.bodyText.text = review.child("body").value?.toString()
                // Whole numbers from the database arrive as Long; a review without starCount shows
                // 0 stars.
                holder.stars.setStar(((review.child("starCount").value as Long?) ?: 0L).toFloat())
                // The photo is read again with a one-shot listener every time the row is bound;
                // AvatarLoadCallback receives the holder to fill.
                postsRef.child(review.key!!).child("photo").addListenerForSingleValueEvent(AvatarLoadCallback(this@RecipeActivity, holder))
            }
        }

        inner class RecipeViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
            val titleText: TextView = itemView.findViewById(R.id.textTitle)
            val bodyText: TextView = itemView.findViewById(R.id.textBody)
            // The header has the recipe's image and the review button; a review row has the
            // author's photo and stars. Only those of the row's own type are set.
            lateinit var recipeImage: ImageView
            lateinit var reviewButton: Button
            lateinit var authorPhoto: ImageView
            lateinit var stars: RatingBar

            /**
             * viewType comes from getItemViewType through onCreateViewHolder, so each holder finds
             * only the views its own layout has; reading the other pair throws
             * UninitializedPropertyAccessException.
             */
            init {
                if (viewType == 0) {
                    recipeImage = itemView.findViewById(R.id.imageRecipe)
                    reviewButton = itemView.findViewById(R.id.buttonReview)
                } else {
                    authorPhoto = itemView.findViewById(R.id.authorPhoto)
                    stars = itemView.findViewById(R.id.ratingBar)
                }
            }
        }
    }

    /**
     * Static across all RecipeActivity instances: one screen's onDestroy clears them for any other
     * that is still open.
     */
    companion object {
        var rootLayout: ConstraintLayout? = null
        var bannerAd: AdView? = null
        var maxBannerAd: MaxAdView? = null
    }
}
