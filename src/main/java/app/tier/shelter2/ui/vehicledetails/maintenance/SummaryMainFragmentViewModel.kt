/*
 * Presents one maintenance record for a vehicle summary screen and drives its action buttons
 * through Rx relays. The view pushes values into the Input relays, and this model answers on the
 * Output relays. A maintenance can arrive from either a vehicle id or a maintenance id. Both paths
 * feed maintenanceRelay, which is paired with the latest interaction flag before reaching the
 * view. onViewCreated wires one stream for the screen's lifetime, while onViewResumed rebuilds
 * every other stream on each resume and disposes it on pause.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance

import app.tier.shelter2.model.Maintenance
import app.tier.shelter2.model.MaintenanceProcess
import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.ui.base.BaseViewModel
import app.tier.shelter2.usecase.MaintenanceUseCase
import app.tier.shelter2.usecase.VehicleControlUseCase
import app.tier.shelter2.utils.Optional
import app.tier.shelter2.utils.trigger
import app.tier.shelter2.utils.crashtracker.CrashTracker

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

/**
 * The view model takes its use cases and crash tracker through the constructor. It keeps no state
 * beyond the relays and the subscriptions held by BaseViewModel.
 */
class SummaryMainFragmentViewModel(
    private val maintenanceUseCase: MaintenanceUseCase,
    private val vehicleControlUseCase: VehicleControlUseCase,
    private val crashTracker: CrashTracker
): BaseViewModel() {
    /**
     * Id and flag inputs are BehaviorRelays, so a stream subscribed on a later resume still
     * receives the last value. Button presses and process updates are PublishRelays and are lost
     * if they arrive while paused.
     */
    val input: Input = object : Input {
        override val vehicleId: BehaviorRelay<String> = BehaviorRelay.create()
        override val maintenanceId: BehaviorRelay<Int> = BehaviorRelay.create()
        override val allowInteractions: BehaviorRelay<Boolean> = BehaviorRelay.create()
        override val updatedMaintenanceProcess: PublishRelay<MaintenanceProcess> = PublishRelay.create()
        override val addToRepairPressed: PublishRelay<Unit> = PublishRelay.create()
        override val donePressed: PublishRelay<Unit> = PublishRelay.create()
    }

    /**
     * This relay is shared by the vehicle-id and maintenance-id paths. It does not replay, so only
     * emissions made while the pairing stream below is subscribed reach the view.
     */
    internal val maintenanceRelay: PublishRelay<Maintenance> = PublishRelay.create()
    /**
     * State-like outputs replay their latest value to a view that resubscribes, while one-shot
     * events (addToRepair, done, finishError, error) are not replayed.
     */
    val output: Output = object : Output {
        override val maintenanceAndInteractions: BehaviorRelay<Pair<Maintenance, Boolean>>
            = BehaviorRelay.create()
        override val addToRepair: PublishRelay<Vehicle> = PublishRelay.create()
        override val shouldEnableDoneButton: BehaviorRelay<Boolean> = BehaviorRelay.create()
        override val shouldDisplayActionButtons: BehaviorRelay<Boolean> = BehaviorRelay.create()
        override val done: PublishRelay<Unit> = PublishRelay.create()
        override val shouldDisplayCelebration: BehaviorRelay<Boolean> = BehaviorRelay.create()
        override val finishError: PublishRelay<Unit> = PublishRelay.create()
        override val loading: BehaviorRelay<Boolean> = BehaviorRelay.create()
        override val finishLoading: BehaviorRelay<Boolean> = BehaviorRelay.create()
        override val error: PublishRelay<Unit> = PublishRelay.create()
    }

    fun getFailedItems(maintenance: Maintenance): List<MaintenanceProcess>
        = maintenanceUseCase.getFailedItems(maintenance)

    fun getRepairedItems(maintenance: Maintenance): List<MaintenanceProcess>
        = maintenanceUseCase.getRepairedItems(maintenance)

    fun getReplacedItems(maintenance: Maintenance): List<MaintenanceProcess>
        = maintenanceUseCase.getReplacedItems(maintenance)

    /**
     * This is the only stream disposed on destroy rather than on pause, so the action buttons
     * track allowInteractions even while the screen is paused.
     */
    override fun onViewCreated() {
        super.onViewCreated()

        input.allowInteractions
                .subscribe {
                    output.shouldDisplayActionButtons.accept(it)
                }
                .disposeOnDestroy()
    }

    override fun onViewResumed() {
        super.onViewResumed()

        // withLatestFrom drops any maintenance emitted before allowInteractions has a value, so
        // the view must set that flag first.
        maintenanceRelay
                .withLatestFrom(input.allowInteractions, BiFunction { maintenance: Maintenance,
                                                                      isInteractionsAllowed: Boolean ->
                    Pair(maintenance, isInteractionsAllowed)
                })
                .subscribe(output.maintenanceAndInteractions)
                .disposeOnPause()

        // take(1) loads once per resume. Because vehicleId replays its last id, the maintenance is
        // fetched again on every resume.
        input.vehicleId
                .take(1)
                .doOnNext { output.loading.accept(true) }
                .switchMap { vehicleId -> maintenanceUseCase.getMaintenance(vehicleId) }
                .doOnNext {
                    // Celebration is decided only for a present maintenance. An empty result
                    // leaves the last celebration value unchanged.
                    when (it) {
                        is Optional.Some -> {
                            val shouldDisplayCelebration = maintenanceUseCase
                                    .shouldCelebrate(it.value)
                            output.shouldDisplayCelebration.accept(shouldDisplayCelebration)
                        }
                        is Optional.None -> Unit
                    }
                }
                .doOnEach { output.loading.accept(false) }
                .subscribe({
                    when (it) {
                        is Optional.Some -> {
                            maintenanceRelay.accept(it.value)
                            // The Done button is enabled only when there are no failed items. For
                            // example, 2 failed items make isEmpty() false and disable it.
                            val shouldEnableDoneButton = getFailedItems(it.value).isEmpty()
                            output.shouldEnableDoneButton.accept(shouldEnableDoneButton)
                        }
                        is Optional.None -> output.error.trigger()
                    }
                }, {
                    output.error.trigger()
                })
                .disposeOnPause()

        // This path loads a past maintenance by its id. It uses the same once-per-resume loading
        // pattern as the vehicle path, but it records failures to the crash tracker.
        input.maintenanceId
                .take(1)
                .doOnNext { output.loading.accept(true) }
                .switchMapSingle { maintenanceId -> maintenanceUseCase
                        .getMaintenanceHistory(maintenanceId)
                }
                .doOnError {
                    crashTracker.recordException(it)
                }
                .doOnEach { output.loading.accept(false) }
                .subscribe({
                    maintenanceRelay.accept(it)
                }, {
                    output.error.trigger()
                })
                .disposeOnPause()

        // Each update runs in its own inner stream. A failure raises error and is swallowed there,
        // so later updates still go through.
        input.updatedMaintenanceProcess
                .doOnNext { output.loading.accept(true) }
                .flatMap { process ->
                    maintenanceUseCase.updateMaintenanceProcess(process)
                            .doOnError {
                                output.error.trigger()
                            }
                            .toObservable()
                            .onErrorResumeNext(Observable.empty())
                }
                .subscribe()
                .disposeOnPause()

        // Presses made before any vehicleId exists are dropped by withLatestFrom. A failed vehicle
        // lookup is swallowed without any error output.
        input.addToRepairPressed
                .withLatestFrom(input.vehicleId, BiFunction { _: Unit, vehicleId: String -> vehicleId })
                .flatMap { vehicleId ->
                    vehicleControlUseCase.getVehicleById(vehicleId)
                            .toObservable()
                            .onErrorResumeNext(Observable.empty())
                }
                .subscribe(output.addToRepair)
                .disposeOnPause()

        // The view is told that closing has started before the close request runs.
        input.donePressed
                .withLatestFrom(input.vehicleId, BiFunction { _: Unit, vehicleId: String -> vehicleId })
                .doOnNext { output.finishLoading.accept(true) }
                .flatMap { vehicleId ->
                    maintenanceUseCase.closeMaintenance(vehicleId)
                            .toObservable()
                            .doOnError {
                                // A failed close raises finishError and clears finishLoading here,
                                // because the error is swallowed below and never reaches the outer
                                // doOnEach.
                                output.finishError.trigger()
                                output.finishLoading.accept(false)
                            }
                            .onErrorResumeNext(Observable.empty())
                }
                .doOnEach { output.finishLoading.accept(false) }
                .subscribe { output.done.trigger() }
                .disposeOnPause()
    }

    /**
     * Inputs are typed as plain Relay, so the view both pushes into them and can observe them.
     */
    interface Input {
        val vehicleId: Relay<String>
        val maintenanceId: Relay<Int>
        val allowInteractions: Relay<Boolean>
        val updatedMaintenanceProcess: Relay<MaintenanceProcess>
        val addToRepairPressed: Relay<Unit>
        val donePressed: Relay<Unit>
    }

    /**
     * Outputs are also typed as plain Relay.
     */
    interface Output {
        val maintenanceAndInteractions: Relay<Pair<Maintenance, Boolean>>
        val addToRepair: Relay<Vehicle>
        val shouldEnableDoneButton: Relay<Boolean>
        val shouldDisplayActionButtons: Relay<Boolean>
        val done: Relay<Unit>
        val shouldDisplayCelebration: Relay<Boolean>
        val finishError: Relay<Unit>
        val loading: Relay<Boolean>
        val finishLoading: Relay<Boolean>
        val error: Relay<Unit>
    }
}
