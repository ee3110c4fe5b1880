/*
 * Shows one pipeline stage's vehicles from the view model's fleet stream, or an empty-state layout
 * when the stage has none. The stage is read from a Parcelable argument in onViewCreated. The view
 * model comes from a named Koin scope shared through its id. The subscription lives from onResume
 * to onPause, so updates are applied only while the fragment is resumed.
 */
package app.tier.shelter2.ui.myfleet

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.tier.shelter2.R
import app.tier.shelter2.utils.getFleetByPipelineState
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import kotlin.LazyThreadSafetyMode

class MyFleetListFragment : Fragment() {

    companion object {
        const val KEY_PIPELINE_STATE = "pipeline_state"
    }

    /**
     * Parceled by name: writeToParcel writes name and createFromParcel rebuilds the constant with
     * valueOf.
     */
    enum class PipelineState : Parcelable {
        REGISTERED_VEHICLES,
        VEHICLES_IN_REPAIR,
        VEHICLES_READY_TO_DEPLOY
        ;

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(name)

        companion object CREATOR : Parcelable.Creator<PipelineState> {
            override fun createFromParcel(parcel: Parcel): PipelineState {
                // valueOf throws for a name that matches no constant, and !! throws if the parcel
                // holds a null string.
                return PipelineState.valueOf(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<PipelineState?> = arrayOfNulls(size)
        }
    }

    /**
     * Assigned in onViewCreated; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var pipelineState: PipelineState

    /**
     * The lambda touches viewModel only when a row is tapped, so building the adapter here does
     * not yet create the lazy view model.
     */
    internal val adapter = MyFleetAdapter { viewModel.input.selectedVehicle.accept(it) }
    private val disposable = CompositeDisposable()

    /**
     * Runs at fragment construction; getOrCreateScope returns the already open scope for this id
     * if there is one, so every fragment using the same id gets the same Scope.
     */
    private val myFleetScope: Scope = getKoin().getOrCreateScope(
        "MyFleetMainFragment",
        named(name = "myFleetScope")
    )
    private val viewModel: MyFleetMainFragmentViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        myFleetScope.get<MyFleetMainFragmentViewModel>()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_myfleet_vehicle_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the arguments or the key are missing, it falls back to REGISTERED_VEHICLES, the first
        // constant.
        pipelineState = arguments?.getParcelable(KEY_PIPELINE_STATE)
            ?: PipelineState.values().first()

        requireView().findViewById<View>(R.id.noAvailableVehicleLayout)
            .findViewById<TextView>(R.id.labelTextView)
            .text = getString(R.string.error_no_available_vehicle)

        // Both views are tagged with the stage name, e.g. VEHICLES_IN_REPAIR, so each stage's
        // views carry a distinct tag.
        requireView().findViewById<View>(R.id.noAvailableVehicleLayout).tag =
            pipelineState.toString()

        requireView().findViewById<RecyclerView>(R.id.vehiclesRecyclerView).let {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
            it.tag = pipelineState.toString()
        }
    }

    override fun onResume() {
        super.onResume()
        // Subscribed on each resume and cleared on each pause, so subscriptions never pile up
        // across resumes.
        viewModel.output.warehouseFleet
            .subscribe {
                // The first branch of fold always shows the empty layout; the second keeps only
                // this stage's vehicles.
                it.fold(
                    {
                        requireView().findViewById<View>(R.id.noAvailableVehicleLayout).visibility =
                            View.VISIBLE
                        requireView().findViewById<View>(R.id.vehiclesRecyclerView).visibility =
                            View.GONE
                    },
                    { fleetInsights ->
                        val pipelineFleet = fleetInsights.getFleetByPipelineState(pipelineState)
                        // An empty stage hides the list without clearing the adapter, so older
                        // rows stay in it until the next non-empty result replaces them.
                        if (pipelineFleet.isNotEmpty()) {
                            adapter.setDataSource(pipelineFleet)
                            requireView().findViewById<View>(R.id.noAvailableVehicleLayout).visibility =
                                View.GONE
                            requireView().findViewById<View>(R.id.vehiclesRecyclerView).visibility =
                                View.VISIBLE
                        } else {
                            requireView().findViewById<View>(R.id.noAvailableVehicleLayout).visibility =
                                View.VISIBLE
                            requireView().findViewById<View>(R.id.vehiclesRecyclerView).visibility =
                                View.GONE
                        }
                    }
                )
            }
            .addTo(disposable)
    }

    override fun onPause() {
        super.onPause()
        // clear rather than dispose, so the same CompositeDisposable still accepts the
        // subscription added on the next onResume.
        disposable.clear()
    }

}
