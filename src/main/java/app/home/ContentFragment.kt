/*
 * Lists the title of every loaded recipe. A row's index equals the recipe's index in
 * HomeActivity.recipeList because the titles are mapped in list order, so it goes straight to
 * openRecipe.
 */
package app.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltaria.holidayrecipes.HomeActivity
import com.seltaria.holidayrecipes.R

/**
 * The contents: every recipe's title; a row opens that recipe.
 */
class ContentFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        val recyclerView: RecyclerView = view.findViewById(R.id.recycleView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // The cast needs the fragment to be hosted by HomeActivity; it runs only when a row is
        // tapped.
        recyclerView.adapter = TitleAdapter(HomeActivity.recipeList.map { it.title }) { i ->
            (activity as HomeActivity).openRecipe(i)
        }
        return view
    }
}
