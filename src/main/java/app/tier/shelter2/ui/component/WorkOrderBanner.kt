/*
 * Inflates a banner layout into this ConstraintLayout and offers setters for its title and
 * description text. Each text stays as the layout defines it until its setter is called.
 */
package app.tier.shelter2.ui.component

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.tier.shelter2.R

class WorkOrderBanner : ConstraintLayout {
    private val title: TextView
    private val description: TextView

    /**
     * Every constructor ends in the three-argument one, which inflates the layout and finds the
     * two text views.
     */
    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val view = inflate(context, R.layout.item_work_order_banner, this)
        title = view.findViewById(R.id.workOrderTitle)
        description = view.findViewById(R.id.workOrderDescription)
    }

    /**
     * The parameter shadows the field, so this.title refers to the TextView.
     */
    fun setTitle(title: String) {
        this.title.text = title
    }

    fun setDescription(description: String) {
        this.description.text = description
    }
}
