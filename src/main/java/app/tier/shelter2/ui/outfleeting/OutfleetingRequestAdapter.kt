/*
 * Shows a fixed list of outfleeting requests as RecyclerView rows, each with the vehicle code,
 * model, creator name, a styled reason block, and reject and accept buttons. The adapter only
 * inflates rows and hands each item to its view holder. Every holder gets the same two callbacks,
 * and a button tap calls one of them with the request's id. The list is read by index and is never
 * changed here.
 */
package app.tier.shelter2.ui.outfleeting

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.tier.shelter2.R
import app.tier.shelter2.model.OutfleetingRequestWrapper
import app.tier.shelter2.model.getLocalisedName
import app.tier.shelter2.ui.component.TierButton
import app.tier.shelter2.utils.color
import app.tier.shelter2.utils.twoLinedText
import java.util.Locale

internal class OutfleetingRequestAdapter(
  private val items: List<OutfleetingRequestWrapper>,
  private val outfleetAction: (Int) -> Unit,
  private val rejectAction: (Int) -> Unit
) : RecyclerView.Adapter<OutfleetingRequestAdapter.RequestViewHolder>() {
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RequestViewHolder =
    RequestViewHolder(
      LayoutInflater.from(parent.context).inflate(
        R.layout.item_outfleeting_list, parent,
        false
      ), outfleetAction, rejectAction
    )

  override fun getItemCount(): Int = items.size

  override fun onBindViewHolder(holder: RequestViewHolder, position: Int) {
    holder.bind(items[position])
  }

  class RequestViewHolder(
    view: View,
    private val outfleetAction: (Int) -> Unit,
    private val rejectAction: (Int) -> Unit
  ) : RecyclerView.ViewHolder(view) {
    /**
     * Every bind looks up the views again and replaces the click listeners, so a recycled holder
     * acts on the request it last bound.
     */
    fun bind(request: OutfleetingRequestWrapper) {
      itemView.findViewById<TextView>(R.id.idTextView)
        .twoLinedText(
          itemView.resources.getString(R.string.outfleeting_request_id),
          request.request.vehicleCode.toString()
        )
      itemView.findViewById<TextView>(R.id.modelTextView)
        .twoLinedText(
          itemView.resources.getString(R.string.outfleeting_request_model),
          request.request.vehicleModel.toString()
        )
      itemView.findViewById<TextView>(R.id.mechanicTextView).twoLinedText(
        itemView.resources.getString(R.string.outfleeting_request_mechanic),
          request.request.createdByName
      )

      val reason = itemView.resources.getString(R.string.outfleeting_request_reason)
      // Using Locale.US makes the uppercasing independent of the device locale.
      val category = request.categoryName.toUpperCase(Locale.US)
      // A null symptom gives an empty name, so the line then ends in " - ".
      val subcategoryAndSymptom = "${request.subcategoryName} - ${request.symptom?.getLocalisedName(itemView.context).orEmpty()}"
      val reasonText = SpannableStringBuilder("$reason\n$category\n$subcategoryAndSymptom")
      // The category styles run from reason.length to one past the category. For the label
      // "Reason" (6 chars) and category "BRAKES" (6 chars), the range is 6..13, end exclusive. It
      // covers the newline at 6 and the category at 7–12.
      reasonText.setSpan(
        ForegroundColorSpan(itemView.context.color(R.color.tierDarkBlue100)),
        reason.length, reason.length + category.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
      )
      reasonText.setSpan(
        AbsoluteSizeSpan(19, true),
        reason.length, reason.length + category.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
      )
      reasonText.setSpan(
        StyleSpan(Typeface.BOLD), reason.length, reason.length + category.length + 1,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
      )
      // The second style starts where the category styles end, at the newline before the
      // subcategory line, and runs to the end. The label gets no span at all.
      reasonText.setSpan(
        ForegroundColorSpan(itemView.context.color(R.color.tierDarkBlue100)),
        reason.length + category.length + 1, reasonText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
      )
      reasonText.setSpan(
        AbsoluteSizeSpan(17, true),
        reason.length + category.length + 1, reasonText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
      )
      itemView.findViewById<TextView>(R.id.reasonTextView).text = reasonText

      itemView.findViewById<TierButton>(R.id.rejectButton).setOnClickListener {
        rejectAction(request.request.id)
      }
      itemView.findViewById<TierButton>(R.id.acceptButton).setOnClickListener {
        outfleetAction(request.request.id)
      }
    }
  }
}
