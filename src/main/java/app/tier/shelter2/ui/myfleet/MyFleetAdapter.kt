/*
 * Shows VehicleInsight entries in a RecyclerView, one row per vehicle with its code and the days
 * elapsed since its date. setDataSource replaces the whole list and redraws every row. Each
 * ViewHolder forwards a tap on its row to the adapter's callback, passing that row's vehicle code.
 */
package app.tier.shelter2.ui.myfleet

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.tier.shelter2.R
import app.tier.shelter2.model.VehicleInsight
import app.tier.shelter2.utils.color
import app.tier.shelter2.utils.elapsedDaysUntilNow
import org.threeten.bp.OffsetDateTime
import java.util.Locale

class MyFleetAdapter(
    private val onVehicleSelected: (Int) -> Unit
) : RecyclerView.Adapter<MyFleetAdapter.MyFleetViewHolder>() {

    /**
     * Starts empty, so no rows show until setDataSource is called; it is replaced whole, never
     * changed in place.
     */
    private var list = listOf<VehicleInsight>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyFleetViewHolder {
        return MyFleetViewHolder(inflateView(parent), onVehicleSelected)
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself; passing the parent still
     * keeps the item layout's layout params.
     */
    private fun inflateView(parent: ViewGroup): View = LayoutInflater
        .from(parent.context)
        .inflate(R.layout.item_myfleet_vehicle, parent, false)

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: MyFleetViewHolder, position: Int) {
        val item = list[position]
        holder.bind(item)
    }

    fun setDataSource(newList: List<VehicleInsight>) {
        list = newList
        // No diffing: every visible row is rebound, even if only one item changed.
        notifyDataSetChanged()
    }

    class MyFleetViewHolder(
        view: View,
        private val onVehicleSelected: (Int) -> Unit
    ) : RecyclerView.ViewHolder(view) {

        private val vehicleCode: TextView = view.findViewById(R.id.vehicleCodeTextView)
        private val daysCount: TextView = view.findViewById(R.id.daysCountTextView)

        fun bind(vehicleInsight: VehicleInsight) {

            // Set again on every bind because holders are recycled; keeping an older listener
            // would report the previous item's code.
            itemView.setOnClickListener { onVehicleSelected(vehicleInsight.vehicleCode) }

            vehicleCode.text = vehicleCode.context.getString(
                R.string.myfleet_vehicle_code,
                vehicleInsight.vehicleCode
            )

            displayElapsedDays(vehicleInsight.date)
        }

        private fun displayElapsedDays(date: OffsetDateTime) {
            val elapsedDays = date.elapsedDaysUntilNow
            // Zero days shows the lower-cased today string instead of a plural. Any other count,
            // e.g. 3, goes through the global_days plurals, where the count both picks the form
            // and fills the placeholder.
            val text = if (elapsedDays == 0) {
                daysCount.context.getString(R.string.insights_my_warehouse_today).toLowerCase(
                    Locale.getDefault()
                )
            } else {
                daysCount.context.resources.getQuantityString(
                    R.plurals.global_days,
                    elapsedDays,
                    elapsedDays
                )
            }

            daysCount.text = text
            // At 8 days or more the badge is magenta with white text; at 7 it stays light grey
            // with light blue text. Both branches set background and colour, so a recycled row
            // never keeps the other style.
            daysCount.setBackgroundResource(
                if (elapsedDays >= 8) {
                    R.drawable.background_rounded_magenta
                } else {
                    R.drawable.background_rounded_lightgrey
                }
            )
            daysCount.setTextColor(
                if (elapsedDays >= 8) {
                    daysCount.context.color(R.color.white)
                } else {
                    daysCount.context.color(R.color.tierLightBlue100)
                }
            )
        }
    }
}
