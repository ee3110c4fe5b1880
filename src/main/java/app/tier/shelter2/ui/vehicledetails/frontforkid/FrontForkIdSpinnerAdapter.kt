/*
 * Supplies a spinner's entries as TextViews, greying out and disabling the first entry so it acts
 * as a placeholder while the rest show in full colour.
 */
package app.tier.shelter2.ui.vehicledetails.frontforkid

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.tier.shelter2.R

class FrontForkIdSpinnerAdapter<T>(
    context: Context,
    resource: Int,
    objects: List<T>
) : ArrayAdapter<T>(context, resource, objects) {

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The cast needs the resource layout's root to be a TextView, and the colour is set on
        // every call because recycled views can arrive from either case.
        val view = super.getDropDownView(position, convertView, parent)
        (view as TextView).setTextColor(
            ContextCompat.getColor(
                view.context,
                if (position == 0) R.color.tierDarkBlue15 else R.color.tierDarkBlue100
            )
        )
        return view
    }

    // The first entry is a placeholder and cannot be selected.
    override fun isEnabled(position: Int): Boolean {
        return position != 0
    }
}
