/*
 * Adapts a list of strings to rows of item_search_category. It keeps the list it was given rather
 * than a copy, so callers that change that list in place must notify the adapter.
 */
package app.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.seltaria.holidayrecipes.R

// One text row per title; a tap hands the row's index to onClick.
class TitleAdapter(private val titles: List<String>, private val onClick: (Int) -> Unit) :
    RecyclerView.Adapter<TitleAdapter.TitleViewHolder>() {

    override fun getItemCount(): Int {
        return titles.size
    }

    override fun onBindViewHolder(holder: TitleViewHolder, position: Int) {
        holder.titleText.text = titles[position]
        // The index is captured at bind time, and the listener sits on the text view only, so only
        // taps on the text are delivered.
        holder.titleText.setOnClickListener { onClick(position) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TitleViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_category, parent, false)
        return TitleViewHolder(view)
    }

    class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleText: TextView = itemView.findViewById(R.id.categoryName)
    }
}
