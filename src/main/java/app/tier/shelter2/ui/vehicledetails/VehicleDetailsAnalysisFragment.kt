/*
 * Shows a vehicle's analysis panel: its damage report, how long since its last GPS and GSM
 * updates, usage statistics since it was last sheltered, and its latest state change. Each
 * onResume subscribes to five streams of a view model found through a named Koin scope, switches
 * them to the main thread and writes into views of the inflated layout. All subscriptions share
 * one CompositeDisposable, which onPause clears, so views are only updated while the fragment is
 * resumed. Timestamps that are eight hours old or more, or unset, get a warning icon and magenta
 * text.
 */
package app.tier.shelter2.ui.vehicledetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import app.tier.shelter2.R
import app.tier.shelter2.utils.twoLinedText
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import java.util.concurrent.TimeUnit
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named
import org.threeten.bp.Duration
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

class VehicleDetailsAnalysisFragment : Fragment() {
    private val disposable = CompositeDisposable()
    /**
     * getOrCreateScope returns the existing scope when one with this id already exists, so the
     * view model is looked up in the same scope as any other holder of this id.
     */
    private val vehicleDetailsScope = getKoin().getOrCreateScope("VehicleDetailsMainFragment", named("vehicleDetails"))
    /**
     * Lazy delegate: the view model is first resolved in onResume, not at construction.
     */
    private val viewModel: VehicleDetailsMainFragmentViewModel by vehicleDetailsScope.inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_vehicle_details_analysis, container, false)
    }

    override fun onResume() {
        super.onResume()

        // damage reason
        viewModel.output.damageReason
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { optionalDamageReason ->
                    optionalDamageReason.fold(
                            {
                                // An empty optional hides the whole damage card.
                                requireView().findViewById<View>(R.id.damagedCardView).visibility = View.GONE
                            },
                            { reason ->
                                val damagedTop = getString(R.string.vehicle_details_damages_reported_by)
                                // Formats in the device's default zone with the pattern day, short
                                // month name, year and 24-hour time.
                                val damagedDateTime = DateTimeFormatter.ofPattern(DATE_FORMAT_PATTERN)
                                        .withZone(ZoneId.systemDefault())
                                        .format(reason.reportedAt)
                                // Second line reads as reporter name, a dash, then the formatted
                                // report time.
                                val damagedBottom = "${reason.reportedBy} - $damagedDateTime"
                                requireView().findViewById<TextView>(R.id.damagedTitleTextView).twoLinedText(damagedTop, damagedBottom)
                                requireView().findViewById<TextView>(R.id.damagedReasonTextView).text = reason.reason
                                // Visibility is set on every emission because an earlier empty
                                // emission may have hidden the card.
                                requireView().findViewById<View>(R.id.damagedCardView).visibility = View.VISIBLE
                            }
                    )
                }
                .addTo(disposable)

        // last gps
        viewModel.output.lastLocationUpdate.observeOn(AndroidSchedulers.mainThread())
                .subscribe { timestamp ->
                    updateUIWithTimestamp(timestamp, requireView().findViewById(R.id.lastLocationTextView), R.string.vehicle_details_last_gps,
                            R.drawable.ic_gps_off)
                }
                .addTo(disposable)

        // last gsm
        viewModel.output.lastGsmUpdate.observeOn(AndroidSchedulers.mainThread())
                .subscribe { timestamp ->
                    updateUIWithTimestamp(timestamp, requireView().findViewById(R.id.lastGSMTextView), R.string.vehicle_details_last_gsm,
                            R.drawable.ic_signal_cellular_not_connected)
                }
                .addTo(disposable)

        // stats
        viewModel.output.stats.observeOn(AndroidSchedulers.mainThread())
                .subscribe { optionalStats ->
                    optionalStats.fold(
                            {
                                // No statistics hides the usage card entirely.
                                requireView().findViewById<View>(R.id.usageStatisticCardView).visibility = View.GONE
                            },
                            { stats ->
                                val lastSheltering = TimeUnit.MILLISECONDS.toDays(differenceInMillis(stats.lastShelteringAt))
                                // Days are truncated by toDays, so 47 hours since the last
                                // sheltering shows as 1 day.
                                requireView().findViewById<TextView>(R.id.lastShelteringTextView).twoLinedText(getString(R.string.vehicle_details_last_sheltering_label),
                                        getString(R.string.vehicle_details_last_sheltering_value, lastSheltering))
                                requireView().findViewById<TextView>(R.id.ridesSinceLastShelteringTextView)
                                        .twoLinedText(getString(R.string.vehicle_details_rides_since_last_sheltering),
                                                "${stats.ridesSinceLastSheltering}")
                                // The value string receives two numbers, the short rides and then
                                // all rides since sheltering.
                                requireView().findViewById<TextView>(R.id.shortRidesSinceLastShelteringTextView)
                                        .twoLinedText(getString(R.string.vehicle_details_short_rides_label),
                                                getString(R.string.vehicle_details_short_rides_value,
                                                        stats.shortRidesSinceLastSheltering, stats.ridesSinceLastSheltering))
                                // Shown again here in case an earlier empty emission hid the card.
                                requireView().findViewById<View>(R.id.usageStatisticCardView).visibility = View.VISIBLE
                            }
                    )
                }
                .addTo(disposable)

        // state change
        viewModel.output.stateChanges.observeOn(AndroidSchedulers.mainThread())
            .subscribe { (state, actor, date) ->
                val actorTitle = getString(R.string.vehicle_details_state_change_actor_title, state)
                // The state is formatted into the actor title, and the actor becomes the second
                // line below it.
                val dateTitle = getString(R.string.vehicle_details_state_change_date_title)

                // Same pattern and zone as the damage report time.
                val formattedDate = DateTimeFormatter.ofPattern(DATE_FORMAT_PATTERN)
                    .withZone(ZoneId.systemDefault())
                    .format(date)

                requireView().findViewById<TextView>(R.id.stateChangeActorTextView).twoLinedText(actorTitle, actor)
                requireView().findViewById<TextView>(R.id.stateChangeDateTextView).twoLinedText(dateTitle, formattedDate)
            }
            .addTo(disposable)

    }

    /**
     * clear() rather than dispose() is used so the same container can accept new subscriptions on
     * the next resume.
     */
    override fun onPause() {
        // Cleared on every pause; the next onResume subscribes again.
        disposable.clear()
        super.onPause()
    }

    companion object {
        /**
         * Eight hours is 28,800,000 ms, the threshold below which a GPS or GSM timestamp counts as
         * recent.
         */
        private const val DATA_EXPIRATION_IN_HOURS = 8L
        private const val DATE_FORMAT_PATTERN = "dd MMM yyyy HH:mm"
    }

    /**
     * The icon and magenta text are applied only when the data is stale or missing; recent data
     * clears the icon.
     */
    private fun updateUIWithTimestamp(timestamp: OffsetDateTime, textView: TextView, @StringRes title: Int, @DrawableRes icon: Int) {
        val (timestampDiff, isRecent) = getTimestampDiff(timestamp)
        if (!isRecent) {
            // The icon goes in the left (start) slot; the other three slots are left empty.
            textView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
            textView.twoLinedText(getString(title), timestampDiff, R.color.tierMagenta100)
        } else {
            // Passing 0 for every slot removes any warning icon left from an earlier stale value.
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            textView.twoLinedText(getString(title), timestampDiff)
        }
    }

    private fun getTimestampDiff(timestamp: OffsetDateTime): Pair<String, Boolean> {
        // A timestamp at or before the epoch counts as missing: it shows the no-data text and is
        // treated as stale.
        if (timestamp.toEpochSecond() <= 0) {
            return Pair(getString(R.string.vehicle_details_no_data), false)
        }

        val timestampDiff = differenceInMillis(timestamp)
        // The comparison is strict, so data exactly eight hours old is already stale.
        val isRecent = timestampDiff < TimeUnit.HOURS.toMillis(DATA_EXPIRATION_IN_HOURS)

        // Hours are not capped at 24, so 50 hours shows as 50.
        val hours = TimeUnit.MILLISECONDS.toHours(timestampDiff)
        // For 9,045,000 ms: hours = 2, minutes = 150 - 120 = 30, and seconds on the next line =
        // 9045 - 150 * 60 = 45, giving 2:30:45.
        val minutes = TimeUnit.MILLISECONDS.toMinutes(timestampDiff) - TimeUnit.HOURS.toMinutes(hours)
        val seconds = (TimeUnit.MILLISECONDS.toSeconds(timestampDiff) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timestampDiff)))

        val elapsedTime = getString(R.string.vehicle_details_elapsed_duration, hours, minutes, seconds)
        return Pair(elapsedTime, isRecent)
    }

    internal fun differenceInMillis(timestamp: OffsetDateTime): Long {
        // Duration.between compares instants, so the result is milliseconds elapsed from the
        // timestamp until now and is positive for past timestamps; the stats card also uses it for
        // days since sheltering.
        return (Duration.between(timestamp, OffsetDateTime.now(timestamp.offset)).toMillis())
    }
}
