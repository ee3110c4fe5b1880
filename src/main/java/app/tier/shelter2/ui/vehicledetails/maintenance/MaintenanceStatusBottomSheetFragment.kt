/*
 * Presents a bottom sheet with three status rows, failed, repaired and replaced, tied to FAIL,
 * ADJUSTED and REPLACE. The current status comes from the fragment arguments under
 * EXTRA_MAINTENANCE_PROCESS_STATUS and puts a check mark on the matching row only. Tapping any row
 * passes that row's own view to onClickAction and then closes the sheet, so the receiver tells the
 * choice apart by that view, for example by its id.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.tier.shelter2.R
import app.tier.shelter2.model.MaintenanceProcessStatus
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class MaintenanceStatusBottomSheetFragment : BottomSheetDialogFragment() {

    /**
     * Stays null when no arguments are set, and then no row shows a check mark.
     */
    private var maintenanceProcessStatus: MaintenanceProcessStatus? = null
    /**
     * Called with the tapped row before dismiss. The sheet closes even when this is null.
     */
    var onClickAction: ((View) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_maintenance_status, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            maintenanceProcessStatus = it.getParcelable(EXTRA_MAINTENANCE_PROCESS_STATUS)
        }

        view.findViewById<View>(R.id.failedStatusItem).apply {

            setOnClickListener {
                onClickAction?.invoke(it)
                dismiss()
            }

            // INVISIBLE rather than GONE keeps the check mark's space in the layout of unselected
            // rows.
            findViewById<ImageView>(R.id.checkMarkImageView).visibility = if (
                maintenanceProcessStatus == MaintenanceProcessStatus.FAIL
            ) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }

            findViewById<TextView>(R.id.statusTextView).text = context.getString(
                R.string.scheduled_maintenance_status_bottom_sheet_failed
            )
        }

        view.findViewById<View>(R.id.repairedStatusItem).apply {

            setOnClickListener {
                onClickAction?.invoke(it)
                dismiss()
            }

            // The repaired row matches ADJUSTED, not a status named after repair.
            findViewById<ImageView>(R.id.checkMarkImageView).visibility = if (
                maintenanceProcessStatus == MaintenanceProcessStatus.ADJUSTED
            ) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }

            findViewById<TextView>(R.id.statusTextView).text = context.getString(
                R.string.scheduled_maintenance_status_bottom_sheet_repaired
            )
        }

        view.findViewById<View>(R.id.replacedStatusItem).apply {

            setOnClickListener {
                onClickAction?.invoke(it)
                dismiss()
            }

            findViewById<ImageView>(R.id.checkMarkImageView).visibility = if (
                maintenanceProcessStatus == MaintenanceProcessStatus.REPLACE
            ) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }

            findViewById<TextView>(R.id.statusTextView).text = context.getString(
                R.string.scheduled_maintenance_status_bottom_sheet_replaced
            )
        }
    }

    companion object {
        const val TAG = "maintenance_status_bottom_sheet_fragment"
        /**
         * Argument key the caller must use for the current status. It is read in onViewCreated.
         */
        const val EXTRA_MAINTENANCE_PROCESS_STATUS = "maintenanceProcessStatus"
    }
}
