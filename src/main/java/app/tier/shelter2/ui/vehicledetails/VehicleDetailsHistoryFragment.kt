/*
 * Displays a vehicle's history list, using a view model taken from the Koin scope with id
 * "VehicleDetailsMainFragment". Each onResume subscribes to the view model's maintenanceHistory
 * and loading streams on the main thread, then fires historyScreenResumed. onPause clears those
 * subscriptions, so they last only while the fragment is resumed. The nested adapter holds the
 * current list and forwards item taps to the view model's historyItemTapped input.
 */
package app.tier.shelter2.ui.vehicledetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.tier.shelter2.R
import app.tier.shelter2.model.VehicleHistory
import app.tier.shelter2.utils.trigger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.fragment_vehicle_details_history.*
import kotlinx.android.synthetic.main.item_vehicle_details_history.view.*
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named

/**
 * Shows a vehicle's history entries.
 */
class VehicleDetailsHistoryFragment : Fragment() {
    private val disposable = CompositeDisposable()

    /**
     * getOrCreateScope reuses the scope with this id if it already exists, so the view model
     * injected below comes from that scope instead of a fresh one.
     */
    private val vehicleDetailsScope = getKoin().getOrCreateScope("VehicleDetailsMainFragment", named("vehicleDetails"))
    private val viewModel: VehicleDetailsMainFragmentViewModel by vehicleDetailsScope.inject()
    private val adapter: VehicleDetailsHistoryAdapter = VehicleDetailsHistoryAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_vehicle_details_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        historyRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        historyRecyclerView.adapter = this.adapter
    }

    override fun onResume() {
        super.onResume()

        // The progress bar is shown before subscribing and stays visible until the loading stream
        // emits false.
        progressBar.visibility = View.VISIBLE

        this.viewModel.output.maintenanceHistory
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // An empty emission only swaps in the placeholder layout; the adapter keeps its
                // previous list because setDataSource is not called.
                if (it.isNotEmpty()) {
                    this.adapter.setDataSource(it)
                    // The handler is reassigned on every non-empty emission; rows read it at tap
                    // time, so rows that are already bound use the newest handler too.
                    this.adapter.onClickAction = { maintenance ->
                        this.viewModel.input.historyItemTapped.accept(maintenance)
                    }
                    historyRecyclerView.visibility = View.VISIBLE
                    noAvailableDataLayout.visibility = View.GONE
                } else {
                    historyRecyclerView.visibility = View.GONE
                    noAvailableDataLayout.visibility = View.VISIBLE
                }
            }
            .addTo(this.disposable)

        this.viewModel.output.loading
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { progressBar.visibility = if (it) View.VISIBLE else View.GONE }
            .addTo(this.disposable)

        // This is fired only after both subscriptions are added, so values emitted in response
        // reach the handlers above.
        this.viewModel.input.historyScreenResumed.trigger()
    }

    override fun onPause() {
        // clear keeps the CompositeDisposable usable for the next onResume; dispose would make
        // later addTo calls dispose new subscriptions at once.
        this.disposable.clear()
        super.onPause()
    }

    /**
     * Recycler view adapter for the Vehicle interaction history.
     */
    class VehicleDetailsHistoryAdapter
        : RecyclerView.Adapter<VehicleDetailsHistoryAdapter.ViewHolder>() {

        /**
         * The block to call when the list item is tapped.
         */
        var onClickAction: ((vehicleHistoryItem: VehicleHistory) -> Unit)? = null

        // The list starts empty, so getItemCount returns 0 until setDataSource is called.
        private var list: List<VehicleHistory> = listOf()

        override fun getItemCount() = list.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(this.inflateView(parent))
        }

        private fun inflateView(parent: ViewGroup): View {
            return LayoutInflater.from(parent.context).inflate(R.layout.item_vehicle_details_history, parent, false)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(this.list[position])
        }

        /**
         * Sets the [list] of [VehicleHistory] objects to be rendered to the RecyclerView
         */
        fun setDataSource(dataSource: List<VehicleHistory>) {
            // The list reference is stored without copying, and notifyDataSetChanged rebinds every
            // visible row.
            this.list = dataSource
            notifyDataSetChanged()
        }

        // A view holder for representing the history item
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Child views are looked up once per holder and reused on each bind.
             */
            private val historyTitleTextView = view.historyTitleTextView
            private val historyActionTextView = view.historyActionTextView
            private val historyDetailsTextView = view.historyDetailsTextView
            private val chevronIcon = view.chevronImageView

            fun bind(history: VehicleHistory) {
                this.historyTitleTextView.text = history.getTitleString(this.historyTitleTextView.context)
                this.historyActionTextView.text = history.getActionString(this.historyActionTextView.context)
                // GONE removes the action label from layout entirely when shouldShowActionLabel
                // returns false.
                this.historyActionTextView.visibility = if (history.shouldShowActionLabel()) View.VISIBLE else View.GONE
                this.historyDetailsTextView.text = history.getDetailsString(this.historyDetailsTextView.context)
                this.chevronIcon.visibility = if (history.isMaintenanceHistory()) View.VISIBLE else View.GONE
                // No listener is set while onClickAction is null; once set, the lambda looks up
                // onClickAction again when tapped.
                if (onClickAction != null) {
                    this.itemView.setOnClickListener { onClickAction?.invoke(history) }
                }
            }
        }
    }
}
