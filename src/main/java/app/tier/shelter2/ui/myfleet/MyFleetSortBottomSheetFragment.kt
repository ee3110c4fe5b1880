/*
 * Bottom sheet offering sort by time or by name. onViewCreated reads the current criterion and
 * direction from the fragment arguments, then shows an up or down arrow beside the active option
 * only. Tapping either row hands the tapped container view to onItemClicked and dismisses the
 * sheet, so the host tells the options apart by view id.
 */
package app.tier.shelter2.ui.myfleet

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import app.tier.shelter2.R
import app.tier.shelter2.model.FLEET_INSIGHTS_SORT_CRITERIA_DEFAULT_VALUE
import app.tier.shelter2.model.FleetInsightsSortCriteria
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class MyFleetSortBottomSheetFragment : BottomSheetDialogFragment() {
    /**
     * Set by the host; when it is null, a tap only dismisses the sheet.
     */
    var onItemClicked: ((View) -> Unit)? = null

    private var sortCriteria = FLEET_INSIGHTS_SORT_CRITERIA_DEFAULT_VALUE
    private var sortAscending = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.bottom_sheet_myfleet_sort_vehicles, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments the field defaults stay, so ascending is true. With arguments but no
        // EXTRA_SORT_ASCENDING key, getBoolean gives false and the arrows point down.
        arguments?.let { arguments ->
            sortCriteria = arguments.getParcelable(EXTRA_SORT_CRITERIA) ?: FLEET_INSIGHTS_SORT_CRITERIA_DEFAULT_VALUE
            sortAscending = arguments.getBoolean(EXTRA_SORT_ASCENDING)
        }
        view.findViewById<LinearLayout>(R.id.sortByTimeContainer).apply {
            setOnClickListener { view ->
                onItemClicked?.invoke(view)
                dismiss()
            }
            findViewById<ImageView>(R.id.sortByTimeArrowImageView).apply {
                setImageDrawable(getArrowIcon())
                // INVISIBLE keeps the arrow's space reserved in both rows, unlike GONE.
                visibility = when (sortCriteria) {
                    FleetInsightsSortCriteria.SORT_BY_TIME -> View.VISIBLE
                    else -> View.INVISIBLE
                }
            }
        }
        view.findViewById<LinearLayout>(R.id.sortByNameContainer).apply {
            setOnClickListener { view ->
                onItemClicked?.invoke(view)
                dismiss()
            }
            findViewById<ImageView>(R.id.sortByNameArrowImageView).apply {
                setImageDrawable(getArrowIcon())
                visibility = when (sortCriteria) {
                    FleetInsightsSortCriteria.SORT_BY_NAME -> View.VISIBLE
                    else -> View.INVISIBLE
                }
            }
        }
    }

    /**
     * Both rows receive this same arrow, and its direction comes only from sortAscending. The null
     * theme argument resolves the drawable without a theme.
     */
    @Suppress("DEPRECATION")
    private fun getArrowIcon(): Drawable = resources.getDrawable(
        when {
            sortAscending -> R.drawable.ic_arrow_upward_24dp
            else -> R.drawable.ic_arrow_downward_24dp
        }, null
    )

    companion object {
        const val TAG = "myfleet_sort_bottom_sheet_fragment"

        // Hosts put a Parcelable FleetInsightsSortCriteria under this key; a missing value falls
        // back to the default criterion.
        const val EXTRA_SORT_CRITERIA = "sortCriteria"
        const val EXTRA_SORT_ASCENDING = "sortAscending"
    }
}
