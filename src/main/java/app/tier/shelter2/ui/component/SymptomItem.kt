/*
 * A selectable row for one repair symptom that shows its indexed name, its flag labels and the
 * spare parts it may need. setupItem fills the text and visibility and then builds the part views.
 * availableSpareParts picks one of three layouts: no parts, one fixed part that is preselected and
 * always shown, or several checkbox parts shown only while the item is selected.
 * selectedSpareParts collects the chosen part ids. Clicks and checkbox changes reach the owner
 * through the two callbacks, and the owner drives selection through isItemSelected.
 */
package app.tier.shelter2.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.tier.shelter2.R
import app.tier.shelter2.model.Symptom
import app.tier.shelter2.model.VehicleSparePart
import app.tier.shelter2.model.getLocalisedName

/**
 * Threshold between the single-part layout (fixed and preselected) and the multi-part checkbox
 * layout.
 */
private const val SINGLE_SPARE_PART = 1

class SymptomItem : ConstraintLayout {
    private val radioButton: RadioButton
    private val symptomNameTextView: TextView
    private val arrowIcon: ImageView
    private val needsPartTextView: TextView
    private val outOfOrderTextView: TextView
    private val sparePartContainer: LinearLayout
    private val selectPartLabel: TextView

    /**
     * Stays -1 until setupItem copies the symptom id.
     */
    var symptomId: Int = -1
    /**
     * The setter ignores writes of the current value, so the radio button and expand/collapse only
     * run on a real change.
     */
    var isItemSelected: Boolean = false
        set(value) {
            if (value != field) {
                field = value
                radioButton.isChecked = value
                if (value) {
                    expandItem()
                } else {
                    collapseItem()
                }
            }
        }
    /**
     * Number of parts offered, set to 0 when the symptom does not need a part even if it lists
     * some; for example, needsPart false with 3 listed parts gives 0, so no part views are built.
     */
    var availableSpareParts: Int = 0
    /**
     * A set, so an id added twice is kept once; filled by the part views and read by whoever holds
     * this item.
     */
    val selectedSpareParts = mutableSetOf<Int>()
    /**
     * Invoked with this item on a click; the item does not change its own selection, so the owner
     * must set isItemSelected.
     */
    var onClickAction: ((SymptomItem) -> Unit)? = null
    /**
     * Fired after each checkbox change in the multi-part layout, once selectedSpareParts has
     * already been updated.
     */
    var onSparePartSelectionChangeAction: ((SymptomItem) -> Unit)? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // With a non-null root, inflate attaches the layout to this view and returns this view, so
        // the lookups below find the attached children.
        val view = inflate(context, R.layout.item_repair_symptom, this)
        radioButton = view.findViewById(R.id.radioButton)
        symptomNameTextView = view.findViewById(R.id.symptomNameTextView)
        arrowIcon = view.findViewById(R.id.arrowIcon)
        needsPartTextView = view.findViewById(R.id.needsPartTextView)
        outOfOrderTextView = view.findViewById(R.id.outOfOrderTextView)
        sparePartContainer = view.findViewById(R.id.sparePartContainer)
        selectPartLabel = view.findViewById(R.id.selectPartLabel)

        view.setOnClickListener {
            onClickAction?.invoke(this)
        }
    }

    /**
     * itemIndex is formatted into the label together with the localised name; this also builds the
     * part views, so call it before the item is shown.
     */
    fun setupItem(itemIndex: Int, symptom: Symptom) {
        symptomId = symptom.id
        symptomNameTextView.text = symptomNameTextView.context.getString(
            R.string.issue_dialog_indexed_symptom_name,
            itemIndex,
            symptom.getLocalisedName(symptomNameTextView.context),
        )

        // GONE rather than INVISIBLE, so a hidden flag takes no space.
        needsPartTextView.visibility = if (symptom.needsPart) View.VISIBLE else View.GONE
        outOfOrderTextView.visibility = if (symptom.outOfOrder) View.VISIBLE else View.GONE
        setupSpareParts(symptom)
    }

    /**
     * The only place availableSpareParts is set; expandItem and collapseItem rely on it
     * afterwards.
     */
    private fun setupSpareParts(symptom: Symptom) {
        availableSpareParts = if (!symptom.needsPart) {
            0
        } else {
            symptom.vehicleSpareParts.size
        }

        when {
            // Zero parts: nothing to build.
            availableSpareParts == 0 -> {}
            // Exactly one part: shown as a plain item with its id preselected, so the user has no
            // choice to make.
            availableSpareParts == SINGLE_SPARE_PART -> {
                symptom.vehicleSpareParts.handleSingleSparePart()
            }
            else -> {
                // Two or more parts: one checkbox each, with nothing preselected.
                symptom.vehicleSpareParts.handleMultipleSpareParts()
            }
        }

        // Only a single part is shown at once; with 3 parts the container is GONE while the label
        // and arrow are VISIBLE, until expandItem opens the container.
        sparePartContainer.visibility = if (availableSpareParts == SINGLE_SPARE_PART) View.VISIBLE else View.GONE
        selectPartLabel.visibility = if (availableSpareParts > SINGLE_SPARE_PART) View.VISIBLE else View.GONE
        arrowIcon.visibility = if (availableSpareParts > SINGLE_SPARE_PART) View.VISIBLE else View.GONE
    }

    private fun List<VehicleSparePart>.handleSingleSparePart() {
        firstOrNull()?.let { sparePart ->
            val sparePartItem = SparePartItem(sparePartContainer.context)
            sparePartItem.setSparePartName(sparePart.name)
            sparePartContainer.addView(sparePartItem)
            selectedSpareParts.add(sparePart.vehicleSparePartId)
        }
    }

    private fun List<VehicleSparePart>.handleMultipleSpareParts() {
        forEach { sparePart ->
            val sparePartItem = SparePartCheckBoxItem(sparePartContainer.context)
            sparePartItem.setSparePartName(sparePart.name)
            // Keeps selectedSpareParts in step with each checkbox before notifying the owner.
            sparePartItem.onSelectionChange = {
                if (it) {
                    selectedSpareParts.add(sparePart.vehicleSparePartId)
                } else {
                    selectedSpareParts.remove(sparePart.vehicleSparePartId)
                }
                onSparePartSelectionChangeAction?.invoke(this@SymptomItem)
            }
            sparePartContainer.addView(sparePartItem)
        }
    }

    /**
     * Only multi-part items expand or collapse; a single-part container stays visible either way.
     */
    private fun expandItem() {
        if (availableSpareParts > SINGLE_SPARE_PART) {
            sparePartContainer.visibility = VISIBLE
        }
    }

    private fun collapseItem() {
        if (availableSpareParts > SINGLE_SPARE_PART) {
            sparePartContainer.visibility = GONE
        }
    }
}
