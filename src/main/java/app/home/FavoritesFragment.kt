/*
 * Shows the favourites by matching each loaded recipe's zero-padded number against the saved
 * string, cut into 6-character pieces; a tap opens the chosen recipe through HomeActivity.
 */
package app.home

import android.content.Context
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
 * The favourite recipes, read from the packed 6-digit numbers that HomeFragment saves.
 */
class FavoritesFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        val settings = requireActivity().getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE)
        // "000151000101" gives ["000151", "000101"]; an empty value gives no pieces, and a
        // trailing piece shorter than 6 matches nothing.
        val numbers = settings.getString("numbers", "")!!.chunked(6)
        // Rows follow recipeList order, not saved order, and a number saved twice still lists its
        // recipe once.
        val favorites = HomeActivity.recipeList.filter { numbers.contains("%06d".format(it.number)) }

        val recyclerView: RecyclerView = view.findViewById(R.id.recycleView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // The row index belongs to the filtered list, so it is turned back into the recipe's index
        // in the full list.
        recyclerView.adapter = TitleAdapter(favorites.map { it.title }) { i ->
            (activity as HomeActivity).openRecipe(favorites[i].position)
        }
        return view
    }
}
