/*
 * Shows the saved shopping list and lets the user add and delete items. onCreateView loads the
 * list once into a mutable list shared by the adapter and both click handlers, and each change
 * rewrites the whole preference string before the adapter is told.
 */
package app.home

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltaria.holidayrecipes.R

/**
 * The shopping list, kept one item a line in the "shoppingCart" preferences; a tap on an item
 * removes it.
 */
class CartFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_cart, container, false)
        val settings = requireActivity().getSharedPreferences("shoppingCart", Context.MODE_PRIVATE)
        // An unset or empty value splits to [""], which the filter drops, so a new cart starts
        // empty; "Milk\nEggs" gives two items.
        val items = settings.getString("items", "")!!.split("\n").filter { it.isNotEmpty() }.toMutableList()

        val recyclerView: RecyclerView = view.findViewById(R.id.recycleView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // Declared before it is assigned so the removal lambda can refer to the adapter it is
        // passed to.
        lateinit var adapter: TitleAdapter
        adapter = TitleAdapter(items) { i ->
            items.removeAt(i)
            settings.edit().putString("items", items.joinToString("\n")).apply()
            // The whole list is rebound because each row captured its index when it was bound;
            // after removing index 1 of 3, the old row 2 would otherwise still report 2.
            adapter.notifyDataSetChanged()
        }
        recyclerView.adapter = adapter

        val itemText: EditText = view.findViewById(R.id.textItem)
        view.findViewById<Button>(R.id.buttonAdd).setOnClickListener {
            if (itemText.length() > 0) {
                items.add(itemText.text.toString())
                settings.edit().putString("items", items.joinToString("\n")).apply()
                itemText.text.clear()
                adapter.notifyItemInserted(items.size - 1)
            }
        }
        return view
    }
}
