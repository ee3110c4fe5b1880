/*
 * Drives the vehicle details screen through RxJava relays: the fragment pushes taps and data into
 * the Input relays, and this view model turns them into values on the Output relays that the view
 * draws. The input vehicle relay is the hub. reloadVehicle fetches a fresh vehicle and pushes it
 * back into that relay, and lock, unlock and auto-unlock results go back into it too, so every
 * vehicle-derived output refreshes from one place. Subscriptions built in onViewCreated last until
 * destroy, and those built in onViewResumed are disposed on pause and rebuilt on each resume.
 * Vehicle emissions are paired with allowVehicleInteractions through withLatestFrom, so that relay
 * must hold a value before a vehicle arrives, or the vehicle is dropped by those two pipelines.
 */
package app.tier.shelter2.ui.vehicledetails

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.location.Location
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.tier.shelter2.R
import app.tier.shelter2.model.MaintenanceState
import app.tier.shelter2.model.UsageStatistics
import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.model.VehicleHistory
import app.tier.shelter2.model.WorkOrderSummary
import app.tier.shelter2.ui.base.BaseViewModel
import app.tier.shelter2.ui.vehicledetails.maintenance.ScheduledMaintenanceType
import app.tier.shelter2.usecase.AutoUnlockUseCase
import app.tier.shelter2.usecase.MaintenanceUseCase
import app.tier.shelter2.usecase.VehicleDetailsUseCase
import app.tier.shelter2.utils.Optional
import app.tier.shelter2.utils.clipboardManager
import app.tier.shelter2.utils.trigger
import app.tier.shelter2.utils.crashtracker.CrashTracker
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import org.threeten.bp.OffsetDateTime

/**
 * Holds no mutable fields of its own; all screen state lives in the input and output relays, and
 * the use cases do the network and business checks.
 */
class VehicleDetailsMainFragmentViewModel(
    private val vehicleDetailsUseCase: VehicleDetailsUseCase,
    private val autoUnlockUseCase: AutoUnlockUseCase,
    private val maintenanceUseCase: MaintenanceUseCase,
    private val context: Context,
    private val crashTracker: CrashTracker
) : BaseViewModel() {

    /**
     * Event and data sources the view feeds; actions read the current vehicle from the vehicle
     * relay at the moment of the tap.
     */
    interface Input {
        val deployTapped: Relay<Unit>
        val repairTapped: Relay<Unit>
        val mapTapped: Relay<Unit>
        val ringTapped: Relay<Unit>
        val lockUnlockTapped: Relay<Unit>
        /**
         * Receives a vehicle whose unlocked flag decides, through AutoUnlockUseCase, whether an
         * automatic unlock request is sent.
         */
        val autoUnlock: Relay<Vehicle>
        val vehicle: Relay<Vehicle>
        val maintenanceTapped: Relay<Unit>
        val historyItemTapped: Relay<VehicleHistory>
        val copyText: Relay<String>
        val iotFirmwareUpdateTapped: Relay<Unit>
        /**
         * Gates most action and warning outputs; it is read only as the latest value when a
         * vehicle emits, so a change alone republishes nothing until the next vehicle.
         */
        val allowVehicleInteractions: Relay<Boolean>
        val footpadTapped: Relay<Unit>
        val batteryEjectTapped: Relay<Unit>
        val trunkTapped: Relay<Unit>
        val helmetTapped: Relay<Unit>
        val historyScreenResumed: Relay<Unit>
    }

    /**
     * Values the view renders or navigation events it acts on; Boolean relays toggle visibility of
     * sections.
     */
    interface Output {
        val code: BehaviorRelay<Int>
        val id: Relay<String>
        val batteryLevel: Relay<Int>
        val model: Relay<Pair<String, Int>>
        val vin: Relay<String>
        val showRepairScreen: Relay<Vehicle>
        val shouldEnableDeploy: Relay<Boolean>
        val shouldDisplayDeploy: Relay<Boolean>
        val shouldDisplayWorkOrderContainer: Relay<Boolean>
        val shouldDisplayActionContainer: Relay<Boolean>
        val shouldDisplayRepair: Relay<Boolean>
        val shouldDisplayMaintenanceBanner: Relay<Boolean>
        val shouldDisplayFrontForkIdWarning: Relay<Boolean>
        val shouldDisplayHardwareIdWarning: Relay<Boolean>
        val shouldDisplayIotActionContainers: Relay<Boolean>
        val shouldDisplayFrontForkIdCard: Relay<Boolean>
        val shouldDisplayHardwareId: Relay<Boolean>
        val shouldDisplayLocation: Relay<String>
        val shouldDisplayFootpadUnlock: Relay<Boolean>
        val shouldDisplayBatteryEject: Relay<Boolean>
        val shouldDisplayTrunk: Relay<Boolean>
        val shouldDisplayHelmet: Relay<Boolean>
        val loading: Relay<Boolean>
        val error: Relay<Int>
        val message: Relay<Int>
        val currentVehicleDistance: Relay<Int>
        /**
         * Names the button that should show progress; LoadType.None clears any spinner.
         */
        val buttonLoading: Relay<LoadType>
        val stats: Relay<Optional<UsageStatistics>>
        val maintenanceHistory: Relay<List<VehicleHistory>>
        val maintenanceState: Relay<MaintenanceState>
        val showMaintenanceHistoryActivity: Relay<VehicleHistory>
        val showMaintenanceActivity: Relay<Pair<Vehicle, ScheduledMaintenanceType>>
        val iotId: Relay<Pair<String, Boolean>>
        val iotErrors: Relay<List<Vehicle.IotError>>
        val iotWarnings: Relay<List<Vehicle.IotError>>
        val textCopied: Relay<String>
        val iotModel: Relay<String>
        val frontForkId: Relay<Pair<String, Boolean>>
        val shouldDisplayIotFirmwareUpdateButton: Relay<Boolean>
        val iotFirmwareUpdateSuccess: Relay<Unit>
        val state: Relay<Pair<Vehicle.InternalState, Vehicle.ExternalState>>
        val lastLocationUpdate: Relay<OffsetDateTime>
        val lastGsmUpdate: Relay<OffsetDateTime>
        val lockUnlockState: Relay<LockUnlockState>
        val backAction: Relay<Unit>
        val licensePlate: Relay<String>
        val stateChanges: Relay<StateChangeContext>
        val damageReason: Relay<Optional<Vehicle.DamageReason>>
        val workOrders: Relay<WorkOrderContext>
    }

    /**
     * One object per button that can show progress, plus None for the idle state.
     */
    sealed class LoadType {
        object None : LoadType()
        object LockUnlock : LoadType()
        object Footpad : LoadType()
        object BatteryEject : LoadType()
        object Trunk : LoadType()
        object Helmet : LoadType()
        object Flash : LoadType()
        object Deploy : LoadType()
        object IotFirmwareUpdate : LoadType()
    }

    /**
     * Bundles the work orders with the vehicle id and code so the view can act on them without
     * reading the vehicle relay.
     */
    data class WorkOrderContext(val workOrders: List<WorkOrderSummary>, val vehicleId: String, val vehicleCode: Int)

    data class StateChangeContext(val state: Vehicle.ExternalState, val actor: String, val date: OffsetDateTime)

    /**
     * Only vehicle and allowVehicleInteractions are BehaviorRelays, so they replay their last
     * value to withLatestFrom and take(1); taps are PublishRelays and are lost if nothing is
     * subscribed, for example while paused.
     */
    val input: Input = object : Input {
        override val deployTapped = PublishRelay.create<Unit>()
        override val repairTapped = PublishRelay.create<Unit>()
        override val mapTapped = PublishRelay.create<Unit>()
        override val ringTapped = PublishRelay.create<Unit>()
        override val autoUnlock = PublishRelay.create<Vehicle>()
        override val lockUnlockTapped = PublishRelay.create<Unit>()
        override val vehicle = BehaviorRelay.create<Vehicle>()
        override val maintenanceTapped = PublishRelay.create<Unit>()
        override val historyItemTapped = PublishRelay.create<VehicleHistory>()
        override val copyText = PublishRelay.create<String>()
        override val iotFirmwareUpdateTapped = PublishRelay.create<Unit>()
        override val allowVehicleInteractions = BehaviorRelay.create<Boolean>()
        override val footpadTapped = PublishRelay.create<Unit>()
        override val batteryEjectTapped = PublishRelay.create<Unit>()
        override val trunkTapped = PublishRelay.create<Unit>()
        override val helmetTapped = PublishRelay.create<Unit>()
        override val historyScreenResumed = PublishRelay.create<Unit>()
    }

    /**
     * BehaviorRelays here replay their latest value to a view that subscribes later; the
     * PublishRelays deliver only to subscribers present at emission time.
     */
    val output: Output = object : Output {
        override val code = BehaviorRelay.create<Int>()
        override val id = PublishRelay.create<String>()
        override val batteryLevel = PublishRelay.create<Int>()
        override val model = PublishRelay.create<Pair<String, Int>>()
        override val vin = PublishRelay.create<String>()
        override val showRepairScreen = PublishRelay.create<Vehicle>()
        override val shouldEnableDeploy = PublishRelay.create<Boolean>()
        override val shouldDisplayDeploy = PublishRelay.create<Boolean>()
        override val shouldDisplayRepair = PublishRelay.create<Boolean>()
        override val shouldDisplayMaintenanceBanner = PublishRelay.create<Boolean>()
        override val shouldDisplayWorkOrderContainer = PublishRelay.create<Boolean>()
        override val shouldDisplayActionContainer = PublishRelay.create<Boolean>()
        override val shouldDisplayIotActionContainers = PublishRelay.create<Boolean>()
        override val shouldDisplayFrontForkIdWarning = PublishRelay.create<Boolean>()
        override val shouldDisplayHardwareIdWarning = PublishRelay.create<Boolean>()
        override val shouldDisplayFrontForkIdCard = PublishRelay.create<Boolean>()
        override val shouldDisplayHardwareId = PublishRelay.create<Boolean>()
        override val shouldDisplayLocation = PublishRelay.create<String>()
        override val shouldDisplayFootpadUnlock = PublishRelay.create<Boolean>()
        override val shouldDisplayBatteryEject = PublishRelay.create<Boolean>()
        override val shouldDisplayTrunk = PublishRelay.create<Boolean>()
        override val shouldDisplayHelmet = PublishRelay.create<Boolean>()
        override val loading = PublishRelay.create<Boolean>()
        override val error = PublishRelay.create<Int>()
        override val message = PublishRelay.create<Int>()
        override val currentVehicleDistance = PublishRelay.create<Int>()
        override val buttonLoading = PublishRelay.create<LoadType>()
        override val stats = BehaviorRelay.create<Optional<UsageStatistics>>()
        override val maintenanceHistory = BehaviorRelay.create<List<VehicleHistory>>()
        override val maintenanceState = PublishRelay.create<MaintenanceState>()
        override val showMaintenanceHistoryActivity = PublishRelay.create<VehicleHistory>()
        override val showMaintenanceActivity = PublishRelay.create<Pair<Vehicle, ScheduledMaintenanceType>>()
        override val iotId = BehaviorRelay.create<Pair<String, Boolean>>()
        override val iotErrors = BehaviorRelay.create<List<Vehicle.IotError>>()
        override val iotWarnings = BehaviorRelay.create<List<Vehicle.IotError>>()
        override val textCopied = PublishRelay.create<String>()
        override val iotModel = PublishRelay.create<String>()
        override val frontForkId = PublishRelay.create<Pair<String, Boolean>>()
        override val shouldDisplayIotFirmwareUpdateButton = PublishRelay.create<Boolean>()
        override val iotFirmwareUpdateSuccess = PublishRelay.create<Unit>()
        override val state = PublishRelay.create<Pair<Vehicle.InternalState, Vehicle.ExternalState>>()
        override val lastLocationUpdate = PublishRelay.create<OffsetDateTime>()
        override val lastGsmUpdate = PublishRelay.create<OffsetDateTime>()
        override val lockUnlockState = BehaviorRelay.create<LockUnlockState>()
        override val backAction = PublishRelay.create<Unit>()
        override val licensePlate = PublishRelay.create<String>()
        override val stateChanges = BehaviorRelay.create<StateChangeContext>()
        override val damageReason = BehaviorRelay.create<Optional<Vehicle.DamageReason>>()
        override val workOrders = BehaviorRelay.create<WorkOrderContext>()
    }

    /**
     * Sets up the auto-unlock flow and the basic vehicle fields; these live until the view is
     * destroyed, so they also run while paused.
     */
    override fun onViewCreated() {
        super.onViewCreated()

        // Errors are caught inside flatMap per request, so one failed unlock does not end the
        // outer stream and later auto-unlock events still work.
        input.autoUnlock
            .filter { autoUnlockUseCase.shouldUnlockAutomatically(it.unlocked) }
            .doOnNext { output.buttonLoading.accept(LoadType.LockUnlock) }
            .flatMap {
                // Uses the two-argument unlock overload with true; the manual toggle in
                // onViewResumed calls it with the id only.
                vehicleDetailsUseCase.unlock(it.vehicleId, true).toObservable()
                    .doOnError {
                        // The error path clears the spinner here because the swallowed error emits
                        // nothing, so the doOnNext below would never run.
                        output.buttonLoading.accept(LoadType.None)
                        crashTracker.recordException(it, true)
                        displayErrorMessage()
                    }
                    .onErrorResumeNext { _: Throwable -> Observable.empty() }
            }
            .doOnNext { output.buttonLoading.accept(LoadType.None) }
            .doFinally { output.buttonLoading.accept(LoadType.None) }
            .subscribe {
                // Pushing the unlocked vehicle back into the input relay refreshes every
                // vehicle-derived output, including the lock button state.
                input.vehicle.accept(it)
                output.buttonLoading.accept(LoadType.None)
            }
            .disposeOnDestroy()

        // Emissions of the vehicle that arrive before allowVehicleInteractions has any value are
        // dropped by withLatestFrom.
        input.vehicle.withLatestFrom(input.allowVehicleInteractions, { vehicle, allowVehicleInteractions -> Pair(vehicle, allowVehicleInteractions) })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { (vehicle, allowVehicleInteractions) ->
                with(output) {
                    state.accept(Pair(vehicle.state, vehicle.externalState))
                    batteryLevel.accept(vehicle.batteryLevel)
                    model.accept(Pair(vehicle.model.toString(), getVehicleIconBy(vehicle.type)))
                    id.accept(vehicle.vehicleId)
                    code.accept(vehicle.vehicleCode)
                    iotModel.accept(vehicle.iotVendor)
                    iotErrors.accept(vehicleDetailsUseCase.getSortedIotErrors(vehicle))
                    iotWarnings.accept(vehicleDetailsUseCase.getSortedIotWarnings(vehicle))
                    // The flag pairs with the id to say whether the hardware id can be edited:
                    // only when interactions are allowed and the vehicle type supports the update.
                    iotId.accept(Pair(vehicle.iotId, allowVehicleInteractions && vehicleDetailsUseCase.isHardwareIdUpdateAvailable(vehicle.type)))
                    vin.accept(vehicle.vin)
                    lastLocationUpdate.accept(vehicle.lastLocationUpdate)
                    lastGsmUpdate.accept(vehicle.lastGsmUpdate)
                    // A missing front fork id is sent as an empty string, since RxJava 2 relays
                    // cannot carry null.
                    frontForkId.accept(Pair(vehicle.frontForkId ?: "", allowVehicleInteractions))
                    lockUnlockState.accept(getLockUnlockState(vehicle.unlocked))
                    // The plate is published only when it differs from the code's text, e.g. code
                    // 1234 with plate "1234" emits nothing, so the view keeps whatever it showed
                    // before.
                    if (vehicle.licensePlate != vehicle.vehicleCode.toString()) {
                        licensePlate.accept(vehicle.licensePlate)
                    }
                    // Repair is hidden for outfleeted vehicles and for those with an outfleeting
                    // request; all other states show it.
                    shouldDisplayRepair.accept(vehicle.state != Vehicle.InternalState.OUTFLEETED && vehicle.state != Vehicle.InternalState.OUTFLEETING_REQUEST)
                    stateChanges.accept(StateChangeContext(vehicle.externalState, vehicle.externalStateActor, vehicle.externalStateDate))
                    // Wrapped in Optional because a null damage reason cannot pass through a
                    // relay.
                    damageReason.accept(Optional.ofNullable(vehicle.damageReason))
                    shouldDisplayFootpadUnlock.accept(vehicleDetailsUseCase.hasUnlockableFootpad(vehicle.model))
                    shouldDisplayBatteryEject.accept(vehicleDetailsUseCase.hasSwappableBattery(vehicle.model))
                    shouldDisplayTrunk.accept(vehicleDetailsUseCase.hasUnlockableTrunk(vehicle.type))
                    shouldDisplayHelmet.accept(vehicleDetailsUseCase.hasHelmetBox(vehicle))
                }
            }.disposeOnDestroy()
    }

    /**
     * Everything built here is disposed on pause, so rebuilding it on each resume does not stack
     * duplicate subscriptions.
     */
    override fun onViewResumed() {
        super.onViewResumed()

        // Flash has no subscribeAction, so the returned vehicle is discarded and only the spinner
        // is cleared.
        handleIotAction(input.ringTapped, LoadType.Flash) { vehicle ->
            vehicleDetailsUseCase.flash(vehicle.vehicleId)
        }
        // Picks lock or unlock from the vehicle's current unlocked flag, then feeds the returned
        // vehicle back so the button label and icon flip.
        handleIotAction(input.lockUnlockTapped, LoadType.LockUnlock, iotAction = { vehicle ->
            if (vehicle.unlocked) {
                vehicleDetailsUseCase.lock(vehicle.vehicleId)
            } else {
                vehicleDetailsUseCase.unlock(vehicle.vehicleId)
            }
        }, subscribeAction = { input.vehicle.accept(it) })
        handleIotAction(input.footpadTapped, LoadType.Footpad) { vehicle ->
            vehicleDetailsUseCase.unlockFootpad(vehicle.vehicleId)
        }
        handleIotAction(input.batteryEjectTapped, LoadType.BatteryEject) { vehicle ->
            vehicleDetailsUseCase.ejectBattery(vehicle.vehicleId)
        }
        handleIotAction(input.trunkTapped, LoadType.Trunk) { vehicle ->
            vehicleDetailsUseCase.unlockTrunk(vehicle.vehicleId)
        }
        handleIotAction(input.helmetTapped, LoadType.Helmet) { vehicle ->
            vehicleDetailsUseCase.unlockHelmetBox(vehicle.vehicleId)
        }

        // The spinner is set before the vehicle is looked up; the Completable is turned into a
        // single Unit by andThen so the outer doOnNext clears the spinner.
        input.iotFirmwareUpdateTapped
            .doOnNext { output.buttonLoading.accept(LoadType.IotFirmwareUpdate) }
            .withLatestFrom(input.vehicle) { _, vehicle -> vehicle.vehicleId }
            .flatMap {
            // onErrorComplete lets andThen still emit Unit after a failure, so the spinner clears
            // on both paths, but the success event fires only on a clean completion.
            vehicleDetailsUseCase.updateIotBoxFirmware(it)
                .doOnComplete { output.iotFirmwareUpdateSuccess.trigger() }
                .doOnError {
                    crashTracker.recordException(it)
                    displayErrorMessage()
                }
                .onErrorComplete()
                .andThen(Observable.just(Unit))
        }
            .doOnNext { output.buttonLoading.accept(LoadType.None) }
            .doFinally { output.buttonLoading.accept(LoadType.None) }
            .subscribe()
            .disposeOnPause()

        // Deploy reports success as a Boolean; a failure is mapped to false, so errors and a false
        // result both show the generic error.
        input.deployTapped
            .doOnNext { output.buttonLoading.accept(LoadType.Deploy) }
            .withLatestFrom(input.vehicle) { _, vehicle -> vehicle }
            .flatMapSingle {
            // On true the screen is asked to go back; recording happens only for thrown errors,
            // not for a false result.
            vehicleDetailsUseCase.deployVehicle(it.vehicleId)
                .doOnError { crashTracker.recordException(it) }
                .onErrorReturnItem(false)
        }
            .doOnNext { output.buttonLoading.accept(LoadType.None) }
            .doFinally { output.buttonLoading.accept(LoadType.None) }
            .subscribe { success -> if (success) output.backAction.trigger() else displayErrorMessage() }
            .disposeOnPause()

        // Forwards the current vehicle straight into the repair navigation relay.
        input.repairTapped.withLatestFrom(input.vehicle, { _, vehicle -> vehicle })
            .subscribe(output.showRepairScreen)
            .disposeOnPause()
        // Builds a geo URI with the vehicle code as the pin label, e.g. lat 52.5, lng 13.4, code
        // 1234 gives "geo:0,0?q=52.5,13.4(1234)".
        input.mapTapped.withLatestFrom(input.vehicle, { _, vehicle -> vehicle })
            .subscribe { vehicle ->
                output.shouldDisplayLocation.accept("geo:0,0?q=${vehicle.location.lat},${vehicle.location.lng}(${vehicle.vehicleCode})")
            }.disposeOnPause()
        // The maintenance type is chosen from the vehicle type by MaintenanceUseCase and sent
        // together with the vehicle.
        input.maintenanceTapped.withLatestFrom(input.vehicle, { _, vehicle -> vehicle })
            .subscribe { vehicle ->
                output.showMaintenanceActivity.accept(Pair(vehicle, maintenanceUseCase.getScheduledMaintenanceType(vehicle.type)))
            }.disposeOnPause()
        // History items that the use case does not class as maintenance history are ignored.
        input.historyItemTapped
            .subscribe {
                if (vehicleDetailsUseCase.isMaintenanceHistory(it)) {
                    output.showMaintenanceHistoryActivity.accept(it)
                }
            }
            .disposeOnPause()

        // The copied text holds the label in its first line and the value in its last line
        input.copyText.subscribe {
            // Text with no newline gives a one-element list, so first and last are the same string
            // and the label equals the copied value.
            val idAndLabel = it.split("\n")
            copyIdToClipboard(idAndLabel.first(), idAndLabel.last())
        }.disposeOnPause()

        // Second vehicle pipeline, disposed on pause, for outputs that depend on interactions
        // being allowed.
        input.vehicle.withLatestFrom(input.allowVehicleInteractions, { vehicle, allowVehicleInteractions -> Pair(vehicle, allowVehicleInteractions) }).observeOn(AndroidSchedulers.mainThread())
            .subscribe { (vehicle, allowVehicleInteractions) ->
                with(output) {
                    maintenanceState.accept(vehicle.maintenance)
                    workOrders.accept(WorkOrderContext(vehicle.workOrders, vehicle.vehicleId, vehicle.vehicleCode))
                    shouldEnableDeploy.accept(vehicleDetailsUseCase.isDeployAvailable(vehicle))
                    shouldDisplayActionContainer.accept(allowVehicleInteractions)
                    // With interactions allowed, the work order container and the maintenance
                    // banner are mutually exclusive on maintenance being NOT_REQUIRED; without
                    // them both are hidden.
                    shouldDisplayWorkOrderContainer.accept(allowVehicleInteractions && vehicle.maintenance == MaintenanceState.NOT_REQUIRED)
                    shouldDisplayMaintenanceBanner.accept(allowVehicleInteractions && vehicle.maintenance != MaintenanceState.NOT_REQUIRED)
                    shouldDisplayIotActionContainers.accept(allowVehicleInteractions)
                    shouldDisplayFrontForkIdWarning.accept(allowVehicleInteractions && vehicleDetailsUseCase.isFrontForkIdUpdateNeeded(vehicle))
                    shouldDisplayHardwareIdWarning.accept(allowVehicleInteractions && vehicleDetailsUseCase.isHardwareIdUpdateNeeded(vehicle))
                    shouldDisplayFrontForkIdCard.accept(vehicleDetailsUseCase.shouldDisplayFrontForkId(vehicle))
                    shouldDisplayHardwareId.accept(vehicleDetailsUseCase.shouldDisplayHardwareId(vehicle.iotId))
                    shouldDisplayIotFirmwareUpdateButton.accept(allowVehicleInteractions && vehicleDetailsUseCase.isIotBoxFirmwareUpdateAvailable(vehicle.type))
                }
            }.disposeOnPause()
        // A failed history load is replaced by an empty list, so the loading flag still clears and
        // the view gets an empty history instead of stale data.
        input.historyScreenResumed
            .doOnNext { output.loading.accept(true) }
            .withLatestFrom(input.vehicle) { _, vehicle -> vehicle.vehicleId }
            .flatMap {
                vehicleDetailsUseCase.getVehicleHistory(it).toObservable()
                    .doOnError {
                        crashTracker.recordException(it)
                        displayErrorMessage()
                    }
                    .onErrorResumeNext(Observable.just(emptyList()))
            }
            .doOnNext { output.loading.accept(false) }
            .doFinally { output.loading.accept(false) }
            .subscribe { output.maintenanceHistory.accept(it) }
            .disposeOnPause()
        // The distance is emitted only when the active warehouse id matches one of the user's
        // warehouses. With no match, no distance is published, and loading ends either way.
        input.vehicle
            .doOnNext { output.loading.accept(true) }
            .doOnError { output.loading.accept(false) }
            .flatMap { vehicle ->
                vehicleDetailsUseCase.getUser().toObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError { output.loading.accept(false) }
                    .map { Pair(vehicle, it) }
            }
            .subscribe { (vehicle, shelterUser) ->
                shelterUser.warehouses.find { warehouse -> warehouse.id == shelterUser.activeWarehouseId }?.let {
                    // distanceBetween writes the distance in meters into index 0 of the array, and
                    // toInt truncates it, e.g. 152.8 becomes 152.
                    val result = FloatArray(1)
                    Location.distanceBetween(it.lat, it.lng, vehicle.location.lat, vehicle.location.lng, result)
                    output.currentVehicleDistance.accept(result.first().toInt())
                }
                output.loading.accept(false)
            }
            .disposeOnPause()

        // take(1) reads the current vehicle once, so stats load once per resume and are not
        // refetched when reloadVehicle pushes a new vehicle.
        input.vehicle
            .take(1)
            .flatMap {
                // A null result or an error both end as Optional.None, so the view always gets a
                // value to clear or fill the stats section.
                vehicleDetailsUseCase.getVehicleStat(it.vehicleId)
                    .toObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .map { stats -> Optional.ofNullable(stats) }
                    .doOnError { error -> crashTracker.recordException(error, true) }
                    .onErrorResumeNext(Observable.just(Optional.None()))
            }
            .subscribe {
                output.stats.accept(it)
            }
            .disposeOnPause()

        // Called last so the fresh vehicle it pushes reaches all the pipelines set up above.
        reloadVehicle()
    }

    /**
     * Shared tap-to-IoT-command flow: mark the button busy, take the current vehicle, run the
     * command, clear the spinner, then pass the result to subscribeAction if one is given.
     */
    private fun handleIotAction(inputRelay: Relay<*>, iotActionLoadType: LoadType, subscribeAction: ((Vehicle) -> Unit)? = null, iotAction: (Vehicle) -> Single<Vehicle>): Boolean {
        return inputRelay
            .doOnNext { output.buttonLoading.accept(iotActionLoadType) }
            .withLatestFrom(input.vehicle, { _, vehicle -> vehicle })
            .flatMap {
            // The error is swallowed per request so the tap stream keeps working for later taps;
            // the spinner is cleared in doOnError because no item follows.
            iotAction(it).toObservable()
                .doOnError {
                    crashTracker.recordException(it,true)
                    output.buttonLoading.accept(LoadType.None)
                    displayErrorMessage()
                }
                .onErrorResumeNext(Observable.empty())
        }
            .doOnNext { output.buttonLoading.accept(LoadType.None) }
            .doFinally { output.buttonLoading.accept(LoadType.None) }
            .subscribe { subscribeAction?.invoke(it) }
            .disposeOnPause()
    }

    /**
     * The label names the clip and is echoed to the view; the id is what is placed on the
     * clipboard.
     */
    private fun copyIdToClipboard(label: String, id: String) {
        // The clipboard may be null, in which case nothing is copied but textCopied is still
        // emitted.
        val clipboard: ClipboardManager? = context.clipboardManager()
        clipboard?.setPrimaryClip(ClipData.newPlainText(label, id))
        output.textCopied.accept(label)
    }


    /**
     * Reads the current vehicle id once, fetches the vehicle, then asks whether all its issues are
     * closed and pairs both results; it waits until the vehicle relay has a value.
     */
    fun reloadVehicle(): Boolean {
        return input.vehicle.take(1)
            .doOnNext { output.loading.accept(true) }
            .flatMap {
                // A failed fetch ends as an empty stream, so the issue check is skipped and deploy
                // visibility and the vehicle stay unchanged.
                vehicleDetailsUseCase.getVehicle(it.vehicleId).toObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError {
                        crashTracker.recordException(it)
                        output.loading.accept(false)
                    }
                    .onErrorResumeNext(Observable.empty())
            }.flatMap({ vehicle ->
                vehicleDetailsUseCase.areAllIssuesClosed(vehicle.vehicleId).toObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError { crashTracker.recordException(it) }
                    .onErrorResumeNext(Observable.just(false))
            }, { vehicle: Vehicle, allIssuesClosed: Boolean -> Pair(vehicle, allIssuesClosed) })
            .observeOn(AndroidSchedulers.mainThread())
            .doOnEach { output.loading.accept(false) }
            .subscribe { (vehicle, allIssuesClosed) ->
                output.shouldDisplayDeploy.accept(allIssuesClosed)
                // Feeding the fetched vehicle back republishes every vehicle-derived output and
                // triggers the distance pipeline again; deploy visibility comes from the issue
                // check, which falls back to false on error.
                input.vehicle.accept(vehicle)
            }.disposeOnPause()
    }

    /**
     * Sends a string resource id for the view to show as an informational message.
     */
    fun displayMessage(@StringRes stringResId: Int) {
        output.message.accept(stringResId)
    }

    /**
     * Defaults to the generic error text; every error path in this class uses that default.
     */
    fun displayErrorMessage(@StringRes stringResId: Int = R.string.error_detail_generic_message) {
        output.error.accept(stringResId)
    }

    @DrawableRes
    internal fun getVehicleIconBy(vehicleType: Vehicle.Type): Int {
        // Only the three listed types have icons; any other type throws, and the throw happens
        // inside the vehicle subscription in onViewCreated.
        return when (vehicleType) {
            Vehicle.Type.EMOPED -> R.drawable.ic_motorcycle_24dp
            Vehicle.Type.EBICYCLE -> R.drawable.ic_bike_24dp
            Vehicle.Type.ESCOOTER -> R.drawable.ic_scooter_24dp
            else -> throw IllegalArgumentException("Could not get icon for vehicle type: $vehicleType")
        }
    }

    /**
     * An unlocked vehicle offers the lock action and a locked one offers unlock, so the state
     * names the next action, not the current one.
     */
    internal fun getLockUnlockState(vehicleUnlocked: Boolean): LockUnlockState = if (vehicleUnlocked) {
        LockUnlockState(R.drawable.ic_lock, R.string.vehicle_details_lock)
    } else {
        LockUnlockState(R.drawable.ic_unlock, R.string.vehicle_details_unlock)
    }
}
