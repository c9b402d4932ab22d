/*
 * Filters the loaded recipes once by the requested category, then narrows that set by the typed
 * text on every edit. found and titles are refilled together, so titles[i] is found[i].title after
 * each refill and a tapped index maps straight to its recipe.
 */
package com.seltaria.holidayrecipes

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.home.Recipe
import app.home.RecipeLoader
import app.home.TitleAdapter
import java.util.Locale

/**
 * Searches recipe titles. "numCategory" is "" for all recipes, "new" for the last ten, a category
 * code under 100 or a meal type from 100; the typed text narrows the titles.
 */
class SearchActivity : AppCompatActivity() {

    private val found = ArrayList<Recipe>()
    private val titles = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        // Loads the recipes itself when the shared list is still empty, so the screen works even
        // when HomeActivity has not filled it.
        if (HomeActivity.recipeList.isEmpty()) {
            HomeActivity.recipeList = RecipeLoader(this).load()
        }
        val code = intent.getStringExtra("numCategory") ?: ""
        val recipes = when {
            code.isEmpty() -> HomeActivity.recipeList
            code == "new" -> HomeActivity.recipeList.takeLast(10)
            // Any code other than "" and "new" must parse as a number: "2" selects category 2, and
            // "101" selects meal type 101.
            code.toInt() < 100 -> HomeActivity.recipeList.filter { it.category == code.toInt() }
            else -> HomeActivity.recipeList.filter { it.mealType == code.toInt() }
        }

        val recyclerView = findViewById<RecyclerView>(R.id.recycleView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val adapter = TitleAdapter(titles) { i ->
            val recipeIntent = Intent(this, RecipeActivity::class.java)
            // Sent as a one-item list, the form RecipeActivity reads back.
            recipeIntent.putExtra("numRecipe", arrayListOf(found[i]))
            startActivity(recipeIntent)
        }
        recyclerView.adapter = adapter

        val searchText = findViewById<EditText>(R.id.searchText)
        val watcher = object : TextWatcher {
            override fun afterTextChanged(text: Editable) {
                // An empty query matches every title; matching ignores case.
                val query = text.toString().lowercase(Locale.ROOT)
                found.clear()
                found.addAll(recipes.filter { it.title.lowercase(Locale.ROOT).contains(query) })
                titles.clear()
                titles.addAll(found.map { it.title })
                adapter.notifyDataSetChanged()
            }

            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {}
        }
        searchText.addTextChangedListener(watcher)
        // Run once by hand so the list is filled before any typing.
        watcher.afterTextChanged(searchText.text)
    }
}
