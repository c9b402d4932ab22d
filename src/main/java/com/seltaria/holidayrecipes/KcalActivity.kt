/*
 * Shows a searchable list of foods with their protein, fat, carbohydrate and calorie values.
 * onCreate loads the JSONArray once, parses it into kcalPrint and binds that same list object to
 * KcalAdapter. Each change to the search text refills kcalPrint in place from the saved array and
 * then notifies the adapter, so the filter and the adapter must keep sharing one list. An AdMob
 * banner is loaded unless premium or a recent reward is stored, and the banner follows the
 * activity's pause, resume and destroy.
 */
package com.seltaria.holidayrecipes

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import org.json.JSONArray
import common.JsonArrayLoader
import app.home.NutritionInfo
import java.util.Locale
import java.util.concurrent.TimeUnit

class KcalActivity : AppCompatActivity() {

    /**
     * These are the rows on screen, and the adapter holds this exact list, so filtering clears and
     * refills it rather than assigning a new one.
     */
    private lateinit var kcalPrint: ArrayList<NutritionInfo>
    /**
     * Holds the full unfiltered data, so each filter starts again from every item.
     */
    private lateinit var array: JSONArray

    private var bannerAd: AdView? = null
    /**
     * Set only when a banner is requested, and it stays 0 for premium users.
     */
    private var adHeight: Int = 0
    private lateinit var mAdapter: RecyclerView.Adapter<*>
    private var searchView: SearchView? = null

    /**
     * A reward is valid when the "numbers" string in the "reward" prefs is a millisecond timestamp
     * less than one day old, and it must be a decimal number because toLong is applied. Values of
     * length 0 or 1 count as no reward. For example, a stored 1000 is still valid at 1000 +
     * 86_399_999 ms but not at 1000 + 86_400_000 ms.
     */
    private fun isRewardValid(): Boolean {
        val nowTime = System.currentTimeMillis()
        val rewardPrefs = getSharedPreferences("reward", Context.MODE_PRIVATE)
        val rewardTimeValue = when {
            // getString is nullable by signature, which is why the result of the when is asserted
            // with !!.
            rewardPrefs.contains("numbers") -> rewardPrefs.getString("numbers", "")
            else -> ""
        }!!
        return rewardTimeValue.length > 1 && (nowTime - rewardTimeValue.toLong()) < TimeUnit.DAYS.toMillis(1)
    }

    /**
     * Matches case-insensitive substrings of the name and re-parses the array each time, so an
     * earlier query never narrows a later one. An empty query matches every item and restores the
     * full list. The caller must notify the adapter afterwards.
     */
    fun filterItems(findText: String) {
        val currentList = NutritionInfo.parseArray(array)
        kcalPrint.clear()
        // Locale.ROOT keeps the lowercasing independent of the device language.
        val query = findText.lowercase(Locale.ROOT)
        for (item in currentList) {
            if (item.name.lowercase(Locale.ROOT).contains(query)) {
                kcalPrint.add(item)
            }
        }
    }

    /**
     * Premium applies when the "numbers" string in the "premium" prefs is non-empty. If that
     * string is empty or absent, a valid reward substitutes "1", so either source counts.
     */
    private fun isPremium(): Boolean {
        val prefs = getSharedPreferences(premiumPrefsName, Context.MODE_PRIVATE)

        val numbersValueRaw = when {
            prefs.contains(numbersKey) -> prefs.getString(numbersKey, "")
            else -> ""
        }!!.ifEmpty { if (isRewardValid()) "1" else "" }

        return numbersValueRaw.isNotEmpty()
    }

    /**
     * These are initialized during construction, before onCreate calls isPremium, even though they
     * are declared after it.
     */
    private val premiumPrefsName = "premium"
    private val numbersKey = "numbers"

    private fun setupBannerAd() {
        if (isPremium()) {
            // INVISIBLE hides the banner but still keeps its space in the layout.
            bannerAd!!.visibility = View.INVISIBLE
        } else {
            bannerAd!!.loadAd(AdRequest.Builder().build())
            adHeight = bannerAd!!.adSize!!.getHeightInPixels(this)
        }
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val upArrow = ResourcesCompat.getDrawable(resources, R.drawable.ic_close_black_24dp, null)
        // Wrapping the drawable lets the tint be applied through DrawableCompat on every API
        // level.
        val wrapped = DrawableCompat.wrap(upArrow!!)
        DrawableCompat.setTint(wrapped, ContextCompat.getColor(this, R.color.tintForToolbar))
        toolbar.navigationIcon = wrapped
        toolbar.setTitleTextAppearance(this, R.style.OpenSansTextAppearance)
        toolbar.title = getText(R.string.textCalor)
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.tintForToolbar))
        setSupportActionBar(toolbar)
        // Navigation goes through onBackPressed so the keyboard is hidden first.
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun initKcalList() {
        val kcalList = findViewById<RecyclerView>(R.id.kcalList)
        kcalList.setHasFixedSize(true)
        kcalList.layoutManager = LinearLayoutManager(this)
        // kcalPrint must already be initialized here, because the adapter keeps a reference to it.
        mAdapter = KcalAdapter(kcalPrint)
        kcalList.adapter = mAdapter
    }

    /**
     * Binds each NutritionInfo's name and four nutrient strings into item_for_kcal rows, and a
     * null list yields zero rows.
     */
    inner class KcalAdapter(private val items: ArrayList<NutritionInfo>?)
        : RecyclerView.Adapter<KcalAdapter.KcalViewHolder>() {

        inner class KcalViewHolder(view: View, position: Int) : RecyclerView.ViewHolder(view) {
            val nameView: TextView? = itemView.findViewById(R.id.textName)
            val proteinView: TextView? = itemView.findViewById(R.id.textProt)
            val fatView: TextView? = itemView.findViewById(R.id.textFat)
            val carbView: TextView? = itemView.findViewById(R.id.textCarb)
            val kcalView: TextView? = itemView.findViewById(R.id.textKcal)
        }

        override fun getItemCount(): Int {
            return items?.size ?: 0
        }

        override fun onBindViewHolder(holder: KcalViewHolder, position: Int) {
            // The views are looked up as nullable but dereferenced with !!, so item_for_kcal must
            // contain all five ids.
            holder.nameView!!.text = items!![position].name
            holder.proteinView!!.text = items[position].protein
            holder.fatView!!.text = items[position].fat
            holder.carbView!!.text = items[position].carbs
            holder.kcalView!!.text = items[position].kcal
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KcalViewHolder {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_for_kcal, parent, false)
            return KcalViewHolder(view, viewType)
        }

    }

    /**
     * Hides the soft keyboard before leaving, so a keyboard opened by the search field does not
     * stay on screen.
     */
    override fun onBackPressed() {
        val imm =
            this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        super.onBackPressed()
    }

    /**
     * ==============================
     * ЖИЗНЕННЫЙ ЦИКЛ (onCreate, onPause, onResume, onDestroy)
     * ==============================
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kcal)

        setupToolbar()
        // bannerAd must be found before setupBannerAd, which dereferences it with !!.
        bannerAd = findViewById(R.id.adView)

        // Используем JsonArrayLoader для загрузки данных
        array = JsonArrayLoader(this).load()
        // array is assigned before anything calls filterItems, which re-parses it.
        kcalPrint = NutritionInfo.parseArray(array)

        setupBannerAd()
        initKcalList()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.for_kcal, menu)
        val menuItem = menu.findItem(R.id.action_search)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        if (menuItem != null) {
            // The support SearchView's inner text field and plate are restyled below through their
            // framework ids.
            searchView = menuItem.actionView as SearchView
            searchView!!.setBackgroundColor(ContextCompat.getColor(this@KcalActivity, R.color.whiteBackgroundMain))
            val autoComplete = searchView!!.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)
            autoComplete?.setHintTextColor(ContextCompat.getColor(this@KcalActivity, R.color.text30))
            autoComplete?.setTextColor(ContextCompat.getColor(this@KcalActivity, R.color.text87))
            autoComplete?.textSize = 14f
            val font = ResourcesCompat.getFont(this, R.font.open_sans)
            autoComplete?.typeface = font
            // Int.MAX_VALUE lets the expanded search field use the full toolbar width.
            searchView!!.maxWidth = Int.MAX_VALUE
            searchView!!.queryHint = getText(R.string.textSearchProduct)
            searchView!!.findViewById<View>(R.id.search_plate)
                ?.setBackgroundColor(ContextCompat.getColor(this, R.color.whiteBackgroundMain))
            searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    // Returning false leaves submission to SearchView's default, which can send an
                    // ACTION_SEARCH intent that arrives in onNewIntent.
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    // Filtering runs on every keystroke, and the whole list is refreshed because
                    // kcalPrint is rebuilt wholesale.
                    filterItems(newText)
                    mAdapter.notifyDataSetChanged()
                    return false
                }
            })
        }
        // If the search item was missing, searchView stays null and this step is skipped.
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        bannerAd?.destroy()
        super.onDestroy()
    }

    // Обработка нового Intent
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY)
            // setQuery changes the field's text, which fires onQueryTextChange and applies the
            // filter without submitting.
            searchView?.setQuery(query, false)
        }
    }

    public override fun onPause() {
        // The banner pauses before the superclass call and resumes after it.
        bannerAd?.pause()
        super.onPause()
    }

    public override fun onResume() {
        super.onResume()
        bannerAd?.resume()
    }

}
