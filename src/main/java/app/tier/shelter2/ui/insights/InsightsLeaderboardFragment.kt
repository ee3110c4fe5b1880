/*
 * Shows the warehouse leaderboard as one tab of the insights pager. It reads from the view model
 * that InsightsMainFragment keeps in a shared Koin scope. The list and adapter are set up once per
 * view in onViewCreated. onResume subscribes to the leaderboard and loading streams, and onPause
 * clears those subscriptions, so updates reach the screen only while the fragment is resumed.
 * LeaderboardAdapter holds the current list, and its view holder turns each entry and its 1-based
 * position into a row.
 */
package app.tier.shelter2.ui.insights

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.tier.shelter2.R
import app.tier.shelter2.model.LeaderboardEntry
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named

class InsightsLeaderboardFragment : Fragment() {

    companion object {
        const val TAG = "INSIGHTS_LEADERBOARD"
    }

    /**
     * Holds the two subscriptions made in onResume so onPause can drop them together.
     */
    private val disposable = CompositeDisposable()
    private val adapter = LeaderboardAdapter()
    // Shares the scope owned by InsightsMainFragment, so both use the same view model
    private val insightsScope =
        getKoin().getOrCreateScope(InsightsMainFragment.INSIGHTS_SCOPE_ID, named(InsightsMainFragment.INSIGHTS_SCOPE_QUALIFIER))
    /**
     * Lazy, so the scope lookup first runs in onResume; while the scope stays open, this fragment
     * and InsightsMainFragment get the same instance.
     */
    private val viewModel: InsightsMainFragmentViewModel by lazy { insightsScope.get<InsightsMainFragmentViewModel>() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_insights_leaderboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter is a field, so a recreated view gets the same adapter back and the last list
        // it was given is shown again.
        requireView().findViewById<RecyclerView>(R.id.warehouseLeaderboardRecyclerView).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.warehouseLeaderboardRecyclerView).adapter = adapter
        requireView().findViewById<View>(R.id.noAvailableDataLayout).tag = TAG
    }

    override fun onResume() {
        super.onResume()
        viewModel.output.warehouseLeaderboard.subscribe { warehouseLeaderboardMetrics ->
            if (warehouseLeaderboardMetrics.isEmpty()) {
                requireView().findViewById<View>(R.id.noAvailableDataLayout).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.warehouseLeaderboardRecyclerView).visibility = View.GONE
            } else {
                adapter.setDataSource(warehouseLeaderboardMetrics)
                requireView().findViewById<View>(R.id.noAvailableDataLayout).visibility = View.GONE
                requireView().findViewById<View>(R.id.warehouseLeaderboardRecyclerView).visibility = View.VISIBLE
            }
        }.apply { disposable.add(this) }
        // Moved to the main thread before the progress layout is touched.
        viewModel.output.loading.observeOn(AndroidSchedulers.mainThread()).subscribe { isLoading ->
            requireView().findViewById<View>(R.id.progressLayout).visibility = if (isLoading) View.VISIBLE else View.GONE
        }.apply { disposable.add(this) }
    }

    override fun onPause() {
        // clear rather than dispose, so the next onResume can add new subscriptions to the same
        // container.
        disposable.clear()
        super.onPause()
    }

    class LeaderboardAdapter : RecyclerView.Adapter<LeaderboardAdapter.LeaderboardViewHolder>() {

        private var list: List<LeaderboardEntry> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LeaderboardViewHolder {
            return LeaderboardViewHolder(inflateView(parent))
        }

        private fun inflateView(parent: ViewGroup): View {
            return LayoutInflater.from(parent.context)
                .inflate(R.layout.item_insights_leaderboard, parent, false)
        }

        override fun getItemCount() = list.size

        override fun onBindViewHolder(holder: LeaderboardViewHolder, position: Int) {
            // Rank is position plus one, so the first item is bound as rank 1; rows keep the order
            // in which the view model delivers entries.
            holder.bind(position + 1, list[position])
        }

        fun setDataSource(newList: List<LeaderboardEntry>) {
            // Swaps in the new list reference and redraws every row, with no per-item diff.
            this.list = newList
            notifyDataSetChanged()
        }

        class LeaderboardViewHolder(view: View): RecyclerView.ViewHolder(view) {
            private val warehouseRank = itemView.findViewById<TextView>(R.id.warehouseRankTextView)
            private val warehouseName = itemView.findViewById<TextView>(R.id.warehouseNameTextView)
            private val fixedIssueCount = itemView.findViewById<TextView>(R.id.fixedIssueCountTextView)

            fun bind(rank: Int, entry: LeaderboardEntry) {
                // The rank is passed as text into the insights_leaderboard_rank format string.
                warehouseRank.text = warehouseRank.context.getString(R.string.insights_leaderboard_rank, rank.toString())
                warehouseName.text = entry.warehouseName
                fixedIssueCount.text = entry.fixedIssueCount.toString()
            }
        }
    }


}
