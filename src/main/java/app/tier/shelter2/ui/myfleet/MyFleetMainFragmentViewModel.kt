/*
 * Loads the current user's warehouse fleet, filters and sorts it for display, decides whether a
 * sort button is shown, saves sort choices to user preferences and turns a selected vehicle code
 * into a vehicle. A reload event fetches the user into the private user relay, which fetches the
 * raw fleet into the private warehouseFleet relay; that is combined with the filter text and sort
 * choice into output.warehouseFleet, which is then combined with the pipeline state to drive
 * shouldDisplaySortButton. Every subscription is made in onViewResumed and disposed on pause, so
 * the chains are rebuilt on each resume while the BehaviorRelays keep their last values.
 */
package app.tier.shelter2.ui.myfleet

import app.tier.shelter2.datasource.UserPreferencesDataSource
import app.tier.shelter2.model.FleetInsights
import app.tier.shelter2.model.FleetInsightsSortCriteria
import app.tier.shelter2.model.ShelterUser
import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.ui.base.BaseViewModel
import app.tier.shelter2.ui.base.EventBus
import app.tier.shelter2.ui.main.MainActivity
import app.tier.shelter2.usecase.NavigationUseCase
import app.tier.shelter2.usecase.VehicleControlUseCase
import app.tier.shelter2.usecase.WarehouseUseCase
import app.tier.shelter2.utils.Optional
import app.tier.shelter2.utils.crashtracker.CrashTracker
import app.tier.shelter2.utils.getFleetByPipelineState

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.Observables

class MyFleetMainFragmentViewModel(
    private val warehouseUseCase: WarehouseUseCase,
    private val navigationUseCase: NavigationUseCase,
    private val vehicleControlUseCase: VehicleControlUseCase,
    private val userPreferencesDataSource: UserPreferencesDataSource,
    private val eventBus: EventBus,
    private val crashTracker: CrashTracker
) : BaseViewModel() {

    interface Input {
        val currentPipelineState: Relay<MyFleetListFragment.PipelineState>
        val selectedVehicle: Relay<Int>
        val sorting: Relay<Pair<FleetInsightsSortCriteria, Boolean>>
        val filtering: Relay<String>
    }

    interface Output {
        val warehouseFleet: Relay<Optional<FleetInsights>>
        val shouldDisplaySortButton: Relay<Boolean>
        val vehicle: Relay<Vehicle>
        val sorting: BehaviorRelay<Pair<FleetInsightsSortCriteria, Boolean>>
        val loading: Relay<Boolean>
    }

    val input = object : Input {
        override val currentPipelineState =
            BehaviorRelay.createDefault(MyFleetListFragment.PipelineState.values()[0])
        override val selectedVehicle = PublishRelay.create<Int>()
        // Has no default, so sort changes only ever come from the view; the saved preference is
        // supplied through startWith in onViewResumed instead.
        override val sorting: BehaviorRelay<Pair<FleetInsightsSortCriteria, Boolean>> =
            BehaviorRelay.create<Pair<FleetInsightsSortCriteria, Boolean>>()
        // The empty default lets the filter-and-sort combineLatest emit before any filter text is
        // entered.
        override val filtering = BehaviorRelay.createDefault<String>("")
    }

    val output = object : Output {
        override val warehouseFleet: BehaviorRelay<Optional<FleetInsights>> =
            BehaviorRelay.create<Optional<FleetInsights>>()
        override val shouldDisplaySortButton: BehaviorRelay<Boolean> = BehaviorRelay.create()
        override val vehicle: PublishRelay<Vehicle> = PublishRelay.create<Vehicle>()
        override val sorting: BehaviorRelay<Pair<FleetInsightsSortCriteria, Boolean>> =
            BehaviorRelay.create<Pair<FleetInsightsSortCriteria, Boolean>>()
        override val loading: BehaviorRelay<Boolean> = BehaviorRelay.createDefault<Boolean>(false)
    }

    /**
     * Holds None when getUser fails or returns null, which leads the fleet chain to emit an empty
     * fleet.
     */
    private val user = BehaviorRelay.create<Optional<ShelterUser>>()
    /**
     * Keeps the unfiltered fleet so that changing the filter or sort reuses it rather than
     * fetching the fleet again.
     */
    private val warehouseFleet = BehaviorRelay.create<Optional<FleetInsights>>()

    /**
     * Because the relays replay their last value, a resume re-runs the chains with the previous
     * user, fleet, filter and sort as well as the freshly loaded user.
     */
    override fun onViewResumed() {
        super.onViewResumed()

        eventBus
            .mainActivityEvents
            .startWith(MainActivity.Events.RELOAD_CONTENTS) // Ensures the user is loaded on subscribe
            .flatMap {
                when (it) {
                    MainActivity.Events.RELOAD_CONTENTS -> {
                        output.loading.accept(true)
                        navigationUseCase
                            .getUser()
                            .toObservable()
                            .doOnNext {
                                // A null user is stored as None rather than being dropped.
                                user.accept(Optional.ofNullable(it))
                            }
                            .doOnError {
                                // The error is recorded and then swallowed by onErrorReturn, so
                                // one failed user fetch does not end the subscription to activity
                                // events.
                                output.loading.accept(false)
                                user.accept(Optional.None())
                                crashTracker.recordException(it)
                            }
                            .map { Unit }
                            .onErrorReturn { }
                    }
                }
            }
            .subscribe()
            .disposeOnPause()

        // Uses flatMap, so if the user changes while a fetch is still running, both results can
        // reach warehouseFleet in whatever order they complete.
        user
            .flatMap { optionalUser ->
                when (optionalUser) {
                    is Optional.Some -> warehouseUseCase.getFleetOfWarehouse(optionalUser.value.activeWarehouseId).toObservable()
                        .map { Optional.ofNullable(it) }
                        .onErrorResumeNext { error: Throwable ->
                            output.loading.accept(false)
                            // Emitting None instead of the error keeps the user subscription alive
                            // and makes the screen show an empty fleet.
                            crashTracker.recordException(error)
                            Observable.just(Optional.None<FleetInsights>())
                        }
                    else -> Observable.just(Optional.None<FleetInsights>())
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(warehouseFleet)
            .disposeOnPause()

        // Emits only after all three relays have a value; output.sorting gets its first one from
        // the preferences startWith below.
        Observables.combineLatest(
            warehouseFleet,
            input.filtering,
            output.sorting
        ).flatMap { triple ->
            when (triple.first) {
                is Optional.Some -> {
                    val fleetInsights = (triple.first as Optional.Some).value
                    // The filter text is applied first and only the surviving items are sorted.
                    // For example, with filter "" and sort (criteria, true), the whole fleet is
                    // passed to sortedFleetInsights.
                    val filteredFleetInsights = warehouseUseCase.filteredFleetInsights(fleetInsights, triple.second) // Filter Only

                    val sortedFleetInsights = warehouseUseCase.sortedFleetInsights(filteredFleetInsights, triple.third) // Sort Only

                    Observable.just(Optional.ofNullable(sortedFleetInsights))
                }
                else -> Observable.just(triple.first)
            }

        }
            .doOnNext {
                // Clears the spinner on every emission, including None results and plain filter or
                // sort changes.
                output.loading.accept(false)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(output.warehouseFleet)
            .disposeOnPause()

        Observables.combineLatest(
            input.currentPipelineState,
            output.warehouseFleet
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // The button shows only when a fleet is present and the list for the current
                // pipeline state is non-empty; a None fleet always hides it.
                it.second.fold(
                    ifNone = {
                        output.shouldDisplaySortButton.accept(false)
                    },
                    ifSome = { f ->
                        if (f.getFleetByPipelineState(it.first).isNotEmpty()) {
                            output.shouldDisplaySortButton.accept(true)
                        } else {
                            output.shouldDisplaySortButton.accept(false)
                        }
                    })
            }
            .disposeOnPause()

        // Seeding with the saved preference gives output.sorting a value on every resume; each
        // pair, including this seed, is written back to preferences before it is forwarded.
        input.sorting
            .startWith(
                Pair<FleetInsightsSortCriteria, Boolean>(
                    userPreferencesDataSource.fleetInsightsSortCriteria,
                    userPreferencesDataSource.fleetInsightsSortAscending
                )
            )
            .doOnNext {
                userPreferencesDataSource.fleetInsightsSortCriteria = it.first
                userPreferencesDataSource.fleetInsightsSortAscending = it.second
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(output.sorting)
            .disposeOnPause()

        input
            .selectedVehicle
            .doOnNext {
                // The spinner is raised for each selected code before the lookup starts.
                output.loading.accept(true)
            }
            .flatMap {
                vehicleControlUseCase.getVehicleByCode(it).toObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorResumeNext { error: Throwable ->
                        output.loading.accept(false)
                        crashTracker.recordException(error)
                        // A failed lookup emits nothing, so output.vehicle only receives vehicles
                        // that were found, and the error handler is left to clear the spinner.
                        Observable.empty()
                    }
            }
            .doOnNext {
                // Runs only for successful lookups, which matches the error path clearing the
                // spinner itself.
                output.loading.accept(false)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(output.vehicle)
            .disposeOnPause()
    }
}
