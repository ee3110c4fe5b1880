/*
 * Lets a user identify an object by typing a code, picking a recent one from a history list, or
 * toggling auto unlock, and reflects the view model's state back on screen. Button clicks, the
 * keyboard's done action and history row taps feed into the view model's input relays. Its output
 * streams drive the auto unlock button, the history list, the input error and the enabled state of
 * the input. All subscriptions are made in onResume and cleared in onPause, so they live only
 * while the fragment is resumed and are rebuilt on each resume.
 */
package app.tier.shelter2.ui.identify

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.tier.shelter2.R
import app.tier.shelter2.exception.IdentificationError
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.widget.editorActionEvents
import com.jakewharton.rxrelay2.Relay
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import kotlinx.android.synthetic.main.fragment_identify_input.*
import kotlinx.android.synthetic.main.item_identify_history.view.*
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

class IdentifyInputFragment: Fragment() {

    /**
     * Holds every subscription made in onResume; it is cleared rather than disposed, so it can
     * still accept new ones on the next resume.
     */
    private val disposable: CompositeDisposable = CompositeDisposable()

    // Scope shared with the main identify screen, so both use the same view model
    private val identifyScope: Scope = getKoin().getOrCreateScope(
        "IdentifyMainFragment",
        named("identifyScope")
    )

    /**
     * Resolved on first access, which happens in onResume; each later access returns that same
     * instance.
     */
    private val viewModel: IdentifyViewModel by lazy { identifyScope.get<IdentifyViewModel>() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?):
            View = inflater.inflate(R.layout.fragment_identify_input, container, false)

    override fun onResume() {
        super.onResume()
        setupIdentifyInteractions()
        handleAutoUnlock()
        handleRecentlyIdentifiedVehicles()
        handleError()
        handleProgress()
    }

    private fun setupIdentifyInteractions() {
        // Clicks only emit to autoUnlockTapped; the button's look changes only when
        // shouldDisplayAutoUnlockOff emits in handleAutoUnlock.
        disposable += autoUnlockButton.clicks()
            .subscribe(viewModel.input.autoUnlockTapped)
        // Submit and the keyboard's done action both send the current text to the same code relay.
        disposable += submitButton.clicks()
            .map { inputEditText.text.toString() }
            .subscribe(viewModel.input.code)
        // Only done actions pass this filter; other editor actions, such as next, emit nothing.
        disposable += inputEditText.editorActionEvents { it.actionId ==
                EditorInfo.IME_ACTION_DONE }
            .map { inputEditText.text.toString() }
            .subscribe(viewModel.input.code)
    }

    private fun handleAutoUnlock() {
        disposable += viewModel.output.shouldDisplayAutoUnlockOff
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { handleAutoUnlockButtonAppearance(it) }
    }

    /**
     * For true the button shows the lock icon, the off text and the filled background; for false
     * it shows the unlock icon, the on text and the outline background.
     */
    private fun handleAutoUnlockButtonAppearance(shouldDisplayOff: Boolean) {
        autoUnlockButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(
            autoUnlockButton.context, if (shouldDisplayOff) R.drawable.ic_lock else R.drawable.ic_unlock),
                null, null, null)
        autoUnlockButton.text = getString(if (shouldDisplayOff) R.string.identify_enter_code_auto_unlock_off else R.string.identify_enter_code_auto_unlock_on)
        autoUnlockButton.setBackgroundResource(if (shouldDisplayOff) R.drawable.background_shelter_button else R.drawable.background_shelter_button_outline)
    }

    private fun handleRecentlyIdentifiedVehicles() {
        disposable += viewModel.output.loadFromHistory.subscribe {
            // An empty list hides the whole history block and leaves the recycler view as it was.
            historyContainer.isVisible = it.isNotEmpty()
            if (historyContainer.isVisible) {
                historyRecyclerView.setHasFixedSize(true)
                historyRecyclerView.layoutManager = LinearLayoutManager(requireContext())
                // A new adapter is built for each emitted list, and it gets the same code relay
                // that typed input uses.
                historyRecyclerView.adapter = HistoryAdapter(it, viewModel.input.code)
            }
        }
    }

    private fun handleError() {
        disposable += viewModel.output.error.subscribe {
            // Only a code error shows the message; any other error type clears it, so an old
            // message does not stay.
            if (it is IdentificationError.CodeError) {
                inputEditText.error = getString(R.string.identify_enter_code_error)
            } else {
                inputEditText.error = null
            }
        }
    }

    private fun handleProgress() {
        disposable += viewModel.output.progress.subscribe {
            // While progress is true, the text field and submit are disabled; the auto unlock
            // button and history rows stay active.
            inputEditText.isEnabled = !it
            submitButton.isEnabled = !it
        }
    }

    override fun onPause() {
        super.onPause()
        // Drops all subscriptions so no views are updated while paused; onResume creates them
        // again.
        disposable.clear()
    }

    /**
     * Shows each id as a formatted row; the list is fixed when the adapter is built, so a new list
     * needs a new adapter.
     */
    class HistoryAdapter(private val list: List<String>, private val code: Relay<String>): RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>() {

        class HistoryViewHolder(view: View, private val code: Relay<String>): RecyclerView.ViewHolder(view) {

            fun bind(id: String) {
                itemView.historyItemTextView.text = itemView.context.getString(R.string.identify_enter_code_history_item, id)
                // The listener is replaced on every bind, so a recycled row sends its current id,
                // not the one it showed before.
                itemView.setOnClickListener {
                    code.accept(id)
                }
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            HistoryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_identify_history, parent, false), code)

        override fun getItemCount() = list.size

        override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
            holder.bind(list[position])
        }

    }

}
