/*
 * Lists outfleeting requests from OutfleetingViewModel and lets the user accept or reject each
 * one. onViewCreated subscribes to the loading and request streams on the main thread and
 * registers both with disposeOnDestroy. Each request emission either shows an empty-state text
 * with the disclaimer in bold, or installs a fresh adapter whose row callbacks open a confirmation
 * dialog. Only a confirmed dialog forwards the request id into the view model's accept or reject
 * relay.
 */
package app.tier.shelter2.ui.outfleeting

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.tier.shelter2.R
import app.tier.shelter2.ui.base.BaseFragment
import com.jakewharton.rxrelay2.Relay
import io.reactivex.android.schedulers.AndroidSchedulers
import org.koin.android.ext.android.inject

class OutfleetingFragment : BaseFragment() {
    /**
     * Resolved by Koin on first access.
     */
    override val viewModel: OutfleetingViewModel by inject()

    /**
     * The adapter calls these with a row's request id. The id reaches the view model relay only
     * after the user confirms the dialog.
     */
    private val outfleetAction = { requestId: Int ->
        this.createAndShowDialog(requestId, R.string.outfleeting_request_dialog_accept_title, R.string.outfleeting_request_dialog_accept_body, R.string.outfleeting_request_accept, viewModel.input.requestAcceptClicked)
    }

    /**
     * Same flow as outfleetAction, but a confirmed dialog feeds requestRejectClicked.
     */
    private val rejectAction = { requestId: Int ->
        this.createAndShowDialog(requestId, R.string.outfleeting_request_dialog_reject_title, R.string.outfleeting_request_dialog_reject_body, R.string.outfleeting_request_reject, viewModel.input.requestRejectClicked)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_outfleeting_request, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // GONE takes the progress bar out of the layout while nothing is loading.
        viewModel.output.loading
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { loading ->
                getView()?.findViewById<View>(R.id.progressBar)!!.visibility = if (loading) View.VISIBLE else View.GONE
            }
            .disposeOnDestroy()

        viewModel.output.requests
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { presentationModel ->
                val disclaimer = presentationModel.first
                val requests = presentationModel.second

                if (requests.isEmpty()) { // no requests
                    // The disclaimer is passed as the format argument after two line breaks, so
                    // the empty message and the disclaimer sit in separate paragraphs.
                    val emptyLabelFull = getString(R.string.outfleeting_request_empty_warehouse, "\n\n$disclaimer")
                    val emptyLabelStyled = SpannableStringBuilder(emptyLabelFull).apply {
                        // The span covers the last disclaimer.length characters, which matches the
                        // disclaimer only while it ends the formatted text. With a 60-character
                        // label and a 12-character disclaimer, it runs from 48 to 60.
                        setSpan(
                                /* what = */
                                StyleSpan(Typeface.BOLD),
                                /* start = */ emptyLabelFull.length - disclaimer.length,
                                /* end   = */ emptyLabelFull.length,
                                /* flags = */ Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                    }
                    getView()?.findViewById<TextView>(R.id.emptyTextView)!!.text = emptyLabelStyled
                    getView()?.findViewById<View>(R.id.emptyTextView)!!.visibility = View.VISIBLE
                    getView()?.findViewById<View>(R.id.recyclerView)!!.visibility = View.GONE
                } else { // has requests
                    // The layout manager and fixed size are applied again on every non-empty
                    // emission. apply returns the same view, so the visibility is set on that
                    // RecyclerView.
                    getView()?.findViewById<RecyclerView>(R.id.recyclerView)!!.apply {
                        setHasFixedSize(true)
                        layoutManager = LinearLayoutManager(view.context)
                    }.visibility = View.VISIBLE
                    // A new adapter replaces the previous one on each emission rather than
                    // updating it.
                    getView()?.findViewById<RecyclerView>(R.id.recyclerView)!!.adapter = OutfleetingRequestAdapter(requests, outfleetAction, rejectAction)
                    getView()?.findViewById<View>(R.id.emptyTextView)!!.visibility = View.GONE
                }
            }
            .disposeOnDestroy()
    }

    /**
     * Setting the title here restores it each time the fragment resumes, including after returning
     * from another screen.
     */
    override fun onResume() {
        super.onResume()

        (activity as? AppCompatActivity)?.supportActionBar?.setTitle(R.string.outfleeting_request_title)
    }

    /**
     * Cancel has no listener, so it only closes the dialog. The request id is pushed into the
     * action relay only on the positive button.
     */
    private fun createAndShowDialog(requestId: Int, title: Int, body: Int, confirm: Int, action: Relay<Int>) {
        // The dialog uses the Shelter_AlertDialog style and is built on the host activity.
        AlertDialog.Builder(activity as Activity, R.style.Shelter_AlertDialog)
            .setTitle(title)
            .setMessage(body)
            .setNegativeButton(R.string.outfleeting_request_dialog_cancel, null)
            .setPositiveButton(confirm) { dialog, _ ->
                action.accept(requestId)
                dialog.dismiss()
            }
            .create()
            .show()
    }
}
