/*
 * Shows a list of feedback questions as check rows and text-input rows, and collects the answers.
 * There is one results map, keyed by uniqueId and filled with a default for every item when the
 * adapter is built. All view holders share it: each bound row writes its answer into it on every
 * change and reads the answer back on bind, so a recycled row shows the right value.
 * getItemViewType maps each feedback subtype to a view type, and onCreateViewHolder picks the
 * holder class and layout from that type. getResults hands out the map's values.
 */
package app.tier.shelter2.ui.vehicledetails.workorder

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.tier.shelter2.R
import app.tier.shelter2.model.CheckFeedback
import app.tier.shelter2.model.Feedback
import app.tier.shelter2.model.FeedbackResult
import app.tier.shelter2.model.InputFeedback

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import io.reactivex.Single

class FeedbackAdapter(private val items: List<Feedback>) : RecyclerView.Adapter<FeedbackAdapter.ViewHolder>() {

    companion object {
        private const val ITEM_TYPE_CHECK = 42
        private const val ITEM_TYPE_INPUT = 1
    }

    /**
     * Each holder receives the adapter's own results map, not a copy, so the writes made here are
     * what getResults returns.
     */
    sealed class ViewHolder(view: View, protected val results: MutableMap<String, FeedbackResult>) : RecyclerView.ViewHolder(view) {
        abstract fun bind(item: Feedback)

        class Check(view: View, results: MutableMap<String, FeedbackResult>) : ViewHolder(view, results) {
            override fun bind(item: Feedback) {
                // A holder bound to an item of the other feedback type leaves its views unchanged.
                if (item !is CheckFeedback) return

                itemView.findViewById<TextView>(R.id.feedbackTitle).text = item.title
                itemView.findViewById<TextView>(R.id.feedbackDescription).text = item.description
                itemView.findViewById<CheckBox>(R.id.feedbackCheck).text = item.label
                // The new listener replaces the one for the item this row showed before. It is
                // attached before isChecked is restored, so if the box changes it fires once and
                // writes the same value back.
                itemView.findViewById<CheckBox>(R.id.feedbackCheck).setOnCheckedChangeListener { _, isChecked ->
                    results[item.uniqueId] = FeedbackResult.Check(item.id, isChecked)
                }
                // A reused row shows this item's stored state, not the last one it showed.
                itemView.findViewById<CheckBox>(R.id.feedbackCheck).isChecked = (results[item.uniqueId] as FeedbackResult.Check).value
            }
        }

        class Input(view: View, results: MutableMap<String, FeedbackResult>) : ViewHolder(view, results) {
            /**
             * Keeps the watcher added on the last bind so that the next bind can remove it.
             */
            private var watcher: TextWatcher? = null

            override fun bind(item: Feedback) {
                if (item !is InputFeedback) return

                itemView.findViewById<TextView>(R.id.feedbackTitle).text = item.title
                itemView.findViewById<TextView>(R.id.feedbackDescription).text = item.description
                itemView.findViewById<TextInputLayout>(R.id.feedbackInputLayout).hint = item.placeholder
                val inputText = itemView.findViewById<TextInputEditText>(R.id.feedbackInput)
                // A reused row drops the watcher of the item it showed before and shows this
                // item's text.
                inputText.removeTextChangedListener(watcher)
                // setText runs while no watcher is attached, so restoring the text does not write
                // into results.
                inputText.setText((results[item.uniqueId] as FeedbackResult.Input).value)
                inputText.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        // A null Editable is stored as an empty string.
                        val value = s?.toString()?: ""
                        results[item.uniqueId] = FeedbackResult.Input(item.id, value)
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }
                }.also { watcher = it })
            }
        }
    }

    /**
     * The map is built once from items: false for a check item, and an empty string for an input
     * item. Duplicate uniqueId values collapse into one entry, so those rows would share one
     * answer and getResults would return fewer results than there are items.
     */
    private val results: MutableMap<String, FeedbackResult> = items.map {
        when (it) {
            is CheckFeedback -> it.uniqueId to FeedbackResult.Check(it.id, false)
            is InputFeedback -> it.uniqueId to FeedbackResult.Input(it.id, "")
        }
    }.toMap().toMutableMap()

    override fun getItemViewType(position: Int) = when(items[position]) {
        is CheckFeedback -> ITEM_TYPE_CHECK
        is InputFeedback -> ITEM_TYPE_INPUT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Any view type other than ITEM_TYPE_CHECK gets the input layout and holder.
        return if (viewType == ITEM_TYPE_CHECK) {
            ViewHolder.Check(LayoutInflater.from(parent.context).inflate(R.layout.item_feedback_check, parent, false), results)
        } else {
            ViewHolder.Input(LayoutInflater.from(parent.context).inflate(R.layout.item_feedback_input, parent, false), results)
        }
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    /**
     * fromCallable reads the values when the Single is subscribed, not when getResults is called.
     * The order follows the insertion order of the LinkedHashMap that toMutableMap builds, which
     * is the order of the items.
     */
    fun getResults(): Single<List<FeedbackResult>> = Single.fromCallable {
        results.values.toList()
    }
}
