/*
 * Shows each string of a fixed array as one RecyclerView row, inflating item_update_info for each
 * holder and setting its text view. The array is read on every bind and count, so its length and
 * order decide the rows.
 */
package app.tier.shelter2.ui.component

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.tier.shelter2.R

class UpdateInfoAdapter(private val list: Array<String>) :
    RecyclerView.Adapter<UpdateInfoAdapter.ItemViewHolder>() {

    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: String) {
            // The text view is looked up on each bind rather than cached in the holder.
            itemView.findViewById<TextView>(R.id.updateInfoItem).text = item
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_update_info, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun getItemCount(): Int = list.size
}
