package app.tier.shelter2.ui.links

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.tier.shelter2.R
import app.tier.shelter2.model.ExternalLink

import kotlinx.android.synthetic.main.item_external_link.view.*

/**
 * Adapter class to populate RecyclerView with data from
 * ExternalLink list and handles item click listener
 *
 */
class ExternalLinkAdapter(
    private val items: List<ExternalLink>,
    private val linkClickListener: ((item: ExternalLink) -> Unit)? = null
) : RecyclerView.Adapter<ExternalLinkAdapter.ViewHolder>() {

    // method to create view for each item and pass it to viewHolder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The wrapper lets holders be built when no listener was given; taps are then ignored.
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.item_external_link,
                    parent,
                    false
                ),
            { externalLink -> linkClickListener?.invoke(externalLink) }
        )
    }

    // method to return size of list
    override fun getItemCount() = items.size

    // method to bind each item in list with viewHolder to be rendered on UI
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    // class to return view holder for RecyclerView and handle item click
    class ViewHolder(view: View, private val listener: (ExternalLink) -> Unit) :
        RecyclerView.ViewHolder(view) {
        /**
         * Runs on every bind, so the title and the click target always match the item now shown,
         * including in recycled holders.
         */
        fun bind(link: ExternalLink) {
            itemView.externalLinkTextView.text = link.title

            // Replaced on each bind; a recycled holder reports its current item, not the one it
            // was first bound to.
            itemView.setOnClickListener {
                listener(link)
            }
        }
    }
}
