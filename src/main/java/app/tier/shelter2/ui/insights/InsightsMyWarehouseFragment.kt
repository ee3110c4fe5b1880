/*
 * Shows a warehouse's repair statistics on the insights screen, using a view model taken from a
 * Koin scope shared under the id "InsightsMainFragment". On each resume it subscribes to two
 * streams from that view model. The warehouseStat stream switches between a no-data layout and the
 * statistics container, filling nine text views when a value is present. The dynamicDataLoading
 * stream runs shimmer on four containers and resets every field to the not-available text while
 * loading. Both subscriptions go into one CompositeDisposable that is cleared on pause, so they
 * exist only between onResume and onPause.
 */
package app.tier.shelter2.ui.insights

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.tier.shelter2.R
import app.tier.shelter2.model.WarehouseStat
import app.tier.shelter2.utils.shelterShimmer
import app.tier.shelter2.utils.twoLinedText
import com.facebook.shimmer.ShimmerFrameLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named

class InsightsMyWarehouseFragment : Fragment() {

    companion object {
        const val TAG = "INSIGHTS_MY_WAREHOUSE"
    }

    /**
     * getOrCreateScope returns the already open scope when one with this id exists. Any other
     * holder of the same scope id therefore gets the same InsightsMainFragmentViewModel instance
     * as this fragment.
     */
    private val insightsScope = getKoin().getOrCreateScope("InsightsMainFragment", named("insightsScope"))
    /**
     * The view model is resolved from the scope only on first use, which happens in onResume.
     */
    private val viewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        insightsScope.get<InsightsMainFragmentViewModel>()
    }
    /**
     * Holds both subscriptions made in onResume. onPause calls clear rather than dispose, so the
     * container still accepts new subscriptions on the next resume.
     */
    private val disposable = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_insights_my_warehouse, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<View>(R.id.noAvailableDataLayout).tag = TAG
    }

    override fun onResume() {
        super.onResume()
        // The first lambda handles an empty value: it shows the no-data layout and hides the
        // statistics. The second fills the text views and then swaps which of the two is visible.
        viewModel.output.warehouseStat
            .subscribe { statOptional ->
                statOptional.fold(
                    {
                        requireView().findViewById<View>(R.id.noAvailableDataLayout).visibility =
                            View.VISIBLE
                        requireView().findViewById<View>(R.id.warehouseStatContainer).visibility =
                            View.GONE
                    },
                    {
                        // Text is written before the container becomes visible, so it never
                        // appears with values from an earlier emission.
                        displayWarehouseStatistics(it)
                        requireView().findViewById<View>(R.id.noAvailableDataLayout).visibility =
                            View.GONE
                        requireView().findViewById<View>(R.id.warehouseStatContainer).visibility =
                            View.VISIBLE
                    })
            }.let {
                disposable.add(it)
            }

        // Runs again on every resume and subscribes anew; the subscription from the previous
        // resume was already removed by clear in onPause.
        handleDynamicDataLoading()
    }

    private fun handleDynamicDataLoading() {
        val shimmer = shelterShimmer()

        val shimmerContainers = arrayOf(
            requireView().findViewById<ShimmerFrameLayout>(R.id.waitListShimmerContainer),
            requireView().findViewById<ShimmerFrameLayout>(R.id.meanTimesShimmerContainer),
            requireView().findViewById<ShimmerFrameLayout>(R.id.fixingRatesShimmerContainer),
            requireView().findViewById<ShimmerFrameLayout>(R.id.remainingThingsShimmerContainer))

        // Shimmer is removed up front, so the containers stay static until the loading stream
        // emits true.
        for (sc in shimmerContainers) {
            sc.setShimmer(null)
        }

        // Switched to the main thread because the callback starts shimmer and changes views.
        viewModel.output.dynamicDataLoading
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                when (it) {
                    true -> {
                        for (sc in shimmerContainers) {
                            sc.setShimmer(shimmer)
                            sc.startShimmer()
                            // While loading, every field is reset to the not-available text so
                            // that old numbers do not show under the shimmer.
                            clearWarehouseStatistics()
                            requireView().findViewById<View>(R.id.noAvailableDataLayout).visibility = View.GONE
                        }
                    }
                    // Stops and detaches the shimmer but leaves the text alone; real values arrive
                    // through the warehouseStat subscription.
                    false -> {
                        for (sc in shimmerContainers) {
                            sc.stopShimmer()
                            sc.setShimmer(null)
                        }
                    }
                }
            }
            .let {
                disposable.add(it)
            }
    }

    /**
     * Writes the same nine labels that displayWarehouseStatistics uses, with the global
     * not-available string as every value.
     */
    private fun clearWarehouseStatistics() {
        val notAvailable = getString(R.string.global_not_available)
        requireView().findViewById<TextView>(R.id.waitListTextView).twoLinedText(
            getString(R.string.insights_my_warehouse_vehicle_waitlist),
            notAvailable)

        /**
         * Daily, weekly and monthly fixing rates
         */
        requireView().findViewById<TextView>(R.id.dailyFixingRateTextView).twoLinedText(
            getString(R.string.insights_my_warehouse_today),
            notAvailable)
        requireView().findViewById<TextView>(R.id.weeklyFixingRateTextView).twoLinedText(
            getString(R.string.insights_my_warehouse_this_week),
            notAvailable)
        requireView().findViewById<TextView>(R.id.monthlyFixingRateTextView).twoLinedText(
            getString(R.string.insights_my_warehouse_this_month),
            notAvailable)

        /**
         * Daily, weekly and monthly mean repair times
         */
        requireView().findViewById<TextView>(R.id.dailyMeanRepairTimeTextView).twoLinedText(
            getString(R.string.insights_my_warehouse_today),
            notAvailable)
        requireView().findViewById<TextView>(R.id.weeklyMeanRepairTimeTextView).twoLinedText(
            getString(R.string.insights_my_warehouse_this_week),
            notAvailable)
        requireView().findViewById<TextView>(R.id.monthlyMeanRepairTimeTextView).twoLinedText(
            getString(R.string.insights_my_warehouse_this_month),
            notAvailable)

        /**
         * Remaining scooters and issues
         */
        requireView().findViewById<TextView>(R.id.remainingIssuesTextView).twoLinedText(
            getString(R.string.insights_my_warehouse_remaining_issues),
            notAvailable)
        requireView().findViewById<TextView>(R.id.remainingVehiclesTextView).twoLinedText(
            getString(R.string.insights_my_warehouse_remaining_vehicles),
            notAvailable)


    }

    /**
     * Counts are shown with toString as they are. Only the three mean repair times can be null; a
     * null one shows the not-available text, and any other value goes through getMeanTimeString.
     */
    private fun displayWarehouseStatistics(warehouseStat: WarehouseStat) {
        val notAvailable = getString(R.string.global_not_available)

        requireView().findViewById<TextView>(R.id.waitListTextView).twoLinedText(
            getString(R.string.insights_my_warehouse_vehicle_waitlist),
            warehouseStat.waitListSize.toString())

        /**
         * Daily, weekly and monthly fixing rates
         */
        requireView().findViewById<TextView>(R.id.dailyFixingRateTextView).twoLinedText(
            getString(R.string.insights_my_warehouse_today),
            warehouseStat.fixingRate.dailyCount.toString())
        requireView().findViewById<TextView>(R.id.weeklyFixingRateTextView).twoLinedText(
            getString(R.string.insights_my_warehouse_this_week),
            warehouseStat.fixingRate.weeklyCount.toString())
        requireView().findViewById<TextView>(R.id.monthlyFixingRateTextView).twoLinedText(
            getString(R.string.insights_my_warehouse_this_month),
            warehouseStat.fixingRate.monthlyCount.toString())

        /**
         * Daily, weekly and monthly mean repair times
         */
        val dailyMeanTimeString = if (warehouseStat.meanTime.dailyAvg != null) {
            // A null average for a period is shown the same way clearWarehouseStatistics shows it.
            getMeanTimeString(warehouseStat.meanTime.dailyAvg)
        } else {
            notAvailable
        }
        requireView().findViewById<TextView>(R.id.dailyMeanRepairTimeTextView).twoLinedText(
            getString(R.string.insights_my_warehouse_today),
            dailyMeanTimeString)

        val weeklyMeanTimeString = if (warehouseStat.meanTime.weeklyAvg != null) {
            getMeanTimeString(warehouseStat.meanTime.weeklyAvg)
        } else {
            notAvailable
        }
        requireView().findViewById<TextView>(R.id.weeklyMeanRepairTimeTextView).twoLinedText(
            getString(R.string.insights_my_warehouse_this_week),
            weeklyMeanTimeString)

        val monthlyMeanTimeString = if (warehouseStat.meanTime.monthlyAvg != null) {
            getMeanTimeString(warehouseStat.meanTime.monthlyAvg)
        } else {
            notAvailable
        }
        requireView().findViewById<TextView>(R.id.monthlyMeanRepairTimeTextView).twoLinedText(
            getString(R.string.insights_my_warehouse_this_month),
            monthlyMeanTimeString)

        /***
         * Current status of the warehouse
         */
        requireView().findViewById<TextView>(R.id.remainingIssuesTextView).twoLinedText(
            getString(R.string.insights_my_warehouse_remaining_issues),
            warehouseStat.remainingIssues.toString())
        requireView().findViewById<TextView>(R.id.remainingVehiclesTextView).twoLinedText(
            getString(R.string.insights_my_warehouse_remaining_vehicles),
            warehouseStat.remainingScooters.toString())
    }

    /**
     * Turns a duration in hours into a plural string in the largest unit whose count is above one.
     * Days come from the whole hours via TimeUnit, rounded down, and weeks are days / 7. For
     * example, 400 h gives 16 days and 2 weeks, so "2 weeks". 200 h gives 8 days but only 1 week,
     * so "8 days". 36 h gives 1 day, so "36 hours". 1.0 h fails hours > 1 and falls through to "60
     * minutes".
     */
    private fun getMeanTimeString(hours: Double): String {
        // The minutes are truncated, not rounded: 0.75 h gives 45 and 0.999 h gives 59.
        val minutesPart = (hours * 60).toInt()
        val dayPart = TimeUnit.HOURS.toDays(hours.toLong()).toInt()
        val weekPart = dayPart / 7

        return when {
            // The tests are strict, so a count of exactly one week or day drops to the next
            // smaller unit. For example, 10 days has weekPart 1 and is shown as "10 days".
            weekPart > 1 -> {
                resources.getQuantityString(R.plurals.global_weeks, weekPart, weekPart)
            }
            dayPart > 1 -> {
                resources.getQuantityString(R.plurals.global_days, dayPart, dayPart)
            }
            hours > 1 -> {
                // The hours are truncated, so 5.9 h is shown as 5 hours.
                resources.getQuantityString(R.plurals.global_hours, hours.toInt(), hours.toInt())
            }
            else -> {
                resources.getQuantityString(R.plurals.global_minutes, minutesPart, minutesPart)
            }
        }
    }

    override fun onPause() {
        // Cleared before super.onPause, so neither stream updates the views while paused, and the
        // next onResume does not stack a second pair of subscriptions.
        disposable.clear()
        super.onPause()
    }
}
