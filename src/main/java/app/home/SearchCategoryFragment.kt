/*
 * Builds a search-entry screen where each card and category row, when tapped, passes a fixed query
 * string to HomeActivity.openSearch. onCreateView inflates the layout and wires the meal cards to
 * fixed codes. It hides those cards depending on HomeActivity.recipeList, then inflates category
 * rows into a LinearLayout with alternating backgrounds. Every click handler casts the hosting
 * activity to HomeActivity, so the fragment must be attached to one.
 */
package app.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.seltaria.holidayrecipes.HomeActivity
import com.seltaria.holidayrecipes.R

class SearchCategoryFragment : Fragment() {

	/**
	 * Assigned at the start of onCreateView, before any lookup reads it.
	 */
	private lateinit var rootView: View

	override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
		rootView = inflater.inflate(R.layout.fragment_search_category, null)


		// The general search card passes an empty string, while each meal card below passes its
		// own fixed code.
		rootView.findViewById<CardView>(R.id.searchButton).setOnClickListener {
			(activity as HomeActivity).openSearch("")
		}

		rootView.findViewById<CardView>(R.id.breakfastButton).setOnClickListener {
			(activity as HomeActivity).openSearch("100")
		}

		rootView.findViewById<CardView>(R.id.lunchButton).setOnClickListener {
			(activity as HomeActivity).openSearch("102")
		}

		rootView.findViewById<CardView>(R.id.dinnerButton).setOnClickListener {
			(activity as HomeActivity).openSearch("103")
		}

		rootView.findViewById<CardView>(R.id.supperButton).setOnClickListener {
			(activity as HomeActivity).openSearch("101")
		}

		// Meal buttons are hidden when the first recipe id has fewer than three characters
		// (read without a size check, so an empty list throws IndexOutOfBoundsException here)
		if (HomeActivity.recipeList[0].number.toString().length < 3) {
			rootView.findViewById<CardView>(R.id.breakfastButton).visibility = View.GONE
			rootView.findViewById<CardView>(R.id.lunchButton).visibility = View.GONE
			rootView.findViewById<CardView>(R.id.dinnerButton).visibility = View.GONE
			rootView.findViewById<CardView>(R.id.supperButton).visibility = View.GONE
		}

		val llCategory = rootView.findViewById<LinearLayout>(R.id.categoryLayout)

		// Runs for j = 0, 1, 2 and 3, so four rows are added, each inflated as a fresh item view.
		for (j in 0..3) {

			val catLayout = View.inflate(requireContext(), R.layout.item_search_category, null)

			val textCategory = catLayout.findViewById<TextView>(R.id.categoryName)

			when(j) {
				0 -> {
					textCategory.text = getString(R.string.textCategory1)
					// Each row sends its loop index as the query, for example the row at j = 0
					// sends "0".
					textCategory.setOnClickListener {
						(activity as HomeActivity).openSearch("0")
					}
				}
				1 -> {
					textCategory.text = getString(R.string.textCategory2)
					textCategory.setOnClickListener {
						(activity as HomeActivity).openSearch("1")
					}
				}
				2 -> {
					textCategory.text = getString(R.string.textCategory3)
					textCategory.setOnClickListener {
						(activity as HomeActivity).openSearch("2")
					}
				}
				3 -> {
					textCategory.text = getString(R.string.textCategory4)
					textCategory.setOnClickListener {
						(activity as HomeActivity).openSearch("3")
					}
				}
				4 -> {
					textCategory.text = getString(R.string.textCategory5)
					textCategory.setOnClickListener {
						(activity as HomeActivity).openSearch("4")
					}
				}
			}

			// Rows 0 and 2 get the greyBack colour and rows 1 and 3 keep the item layout's
			// background, which gives striped rows.
			if (j % 2 == 0) {
				catLayout.setBackgroundColor(
					ContextCompat.getColor(requireContext(), R.color.greyBack)
				)
			}
			// Rows are appended in loop order, so their top-to-bottom order matches j.
			llCategory.addView(catLayout)
		}

		return rootView
	}
}
