/*
 * Gathers the output streams of the vehicle details screen's view model into one object, with one
 * relay per value the screen shows or reacts to. Whoever holds the object publishes by calling
 * accept on a relay, and the screen subscribes to it. Values that describe current state sit in
 * BehaviorRelays, which hand their latest value to each new subscriber at once. One-off events
 * such as navigation, messages, errors and copied text sit in PublishRelays, which reach only the
 * subscribers present at the time and are not replayed. Relays never complete or error, so these
 * streams stay open for the object's lifetime.
 */
package app.tier.shelter2.ui.vehicledetails

import app.tier.shelter2.model.MaintenanceState
import app.tier.shelter2.model.UsageStatistics
import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.model.VehicleHistory
import app.tier.shelter2.ui.vehicledetails.maintenance.ScheduledMaintenanceType
import app.tier.shelter2.utils.Optional

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay

import org.threeten.bp.OffsetDateTime

/**
 * Every property overrides a member of VehicleDetailsMainFragmentViewModel.Output; relays made
 * with create() emit nothing until the first accept, so their subscribers see no value before
 * then.
 */
class VehicleDetailsMainFragmentViewModelOutput : VehicleDetailsMainFragmentViewModel.Output {
    override val state: BehaviorRelay<Pair<Vehicle.InternalState, Vehicle.ExternalState>> = BehaviorRelay.create()
    override val batteryLevel: BehaviorRelay<Int> = BehaviorRelay.create()
    override val model: BehaviorRelay<Pair<String, Int>> = BehaviorRelay.create()
    override val id: BehaviorRelay<String> = BehaviorRelay.create()
    override val code: BehaviorRelay<Int> = BehaviorRelay.create()
    override val iotModel: BehaviorRelay<String> = BehaviorRelay.create()
    override val iotErrors: BehaviorRelay<List<Vehicle.IotError>> = BehaviorRelay.create()
    override val iotWarnings: BehaviorRelay<List<Vehicle.IotError>> = BehaviorRelay.create()
    override val iotId: BehaviorRelay<Pair<String, Boolean>> = BehaviorRelay.create()
    override val licensePlate: BehaviorRelay<String> = BehaviorRelay.create()
    override val vin: BehaviorRelay<String> = BehaviorRelay.create()
    override val lastLocationUpdate: BehaviorRelay<OffsetDateTime> = BehaviorRelay.create()
    override val lastGsmUpdate: BehaviorRelay<OffsetDateTime> = BehaviorRelay.create()
    override val frontForkId: BehaviorRelay<Pair<String, Boolean>> = BehaviorRelay.create()
    override val shouldDisplayActionContainer: BehaviorRelay<Boolean> = BehaviorRelay.create()
    override val shouldDisplayWorkOrderContainer: BehaviorRelay<Boolean> = BehaviorRelay.create()
    override val shouldDisplayIotActionContainers: BehaviorRelay<Boolean> = BehaviorRelay.create()
    /**
     * The relay type here, BehaviorRelay<LockUnlockState>, is inferred from the factory call
     * rather than declared.
     */
    override val lockUnlockState = BehaviorRelay.create<LockUnlockState>()
    /**
     * Starts at false, so the deploy action stays hidden and new subscribers receive false
     * immediately until another value is accepted.
     */
    override val shouldDisplayDeploy: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
    override val shouldDisplayRepair: BehaviorRelay<Boolean> = BehaviorRelay.create()
    override val shouldDisplayFootpadUnlock: BehaviorRelay<Boolean> = BehaviorRelay.create()
    override val shouldDisplayBatteryEject: BehaviorRelay<Boolean> = BehaviorRelay.create()
    override val shouldDisplayTrunk: BehaviorRelay<Boolean> = BehaviorRelay.create()
    override val shouldDisplayHelmet: BehaviorRelay<Boolean> = BehaviorRelay.create()
    override val shouldDisplayFrontForkIdWarning: BehaviorRelay<Boolean> = BehaviorRelay.create()
    override val shouldDisplayHardwareIdWarning: BehaviorRelay<Boolean> = BehaviorRelay.create()
    override val shouldDisplayFrontForkIdCard: BehaviorRelay<Boolean> = BehaviorRelay.create()
    override val shouldDisplayHardwareId: BehaviorRelay<Boolean> = BehaviorRelay.create()
    override val shouldDisplayIotFirmwareUpdateButton: BehaviorRelay<Boolean> = BehaviorRelay.create()
    /**
     * This and showRepairScreen fire once per event; a subscriber that attaches after an accept
     * misses that event.
     */
    override val backAction: PublishRelay<Unit> = PublishRelay.create()
    override val showRepairScreen: PublishRelay<Vehicle> = PublishRelay.create()
    /**
     * Begins at LoadType.None, so a subscriber sees no button loading before any request updates
     * it.
     */
    override val buttonLoading: BehaviorRelay<VehicleDetailsMainFragmentViewModel.LoadType> = BehaviorRelay.createDefault(VehicleDetailsMainFragmentViewModel.LoadType.None)
    override val message: PublishRelay<Int> = PublishRelay.create<Int>()
    override val error: PublishRelay<Int> = PublishRelay.create<Int>()
    override val shouldDisplayLocation: PublishRelay<String> = PublishRelay.create<String>()
    override val loading: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
    override val stateChanges: BehaviorRelay<VehicleDetailsMainFragmentViewModel.StateChangeContext> = BehaviorRelay.create()
    override val damageReason: BehaviorRelay<Optional<Vehicle.DamageReason>> = BehaviorRelay.create()
    /**
     * Seeded with Optional.None so subscribers get an empty value at once instead of waiting until
     * statistics are known.
     */
    override val stats: BehaviorRelay<Optional<UsageStatistics>> = BehaviorRelay.createDefault<Optional<UsageStatistics>>(Optional.None())
    override val currentVehicleDistance: BehaviorRelay<Int> = BehaviorRelay.create()
    override val textCopied: PublishRelay<String> = PublishRelay.create()
    /**
     * Also seeded with false, keeping deploy disabled until true is accepted.
     */
    override val shouldEnableDeploy: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
    override val workOrders: BehaviorRelay<VehicleDetailsMainFragmentViewModel.WorkOrderContext> = BehaviorRelay.create()
    override val shouldDisplayMaintenanceBanner: BehaviorRelay<Boolean> = BehaviorRelay.create()
    override val maintenanceState: BehaviorRelay<MaintenanceState> = BehaviorRelay.create()
    override val showMaintenanceActivity: PublishRelay<Pair<Vehicle, ScheduledMaintenanceType>> = PublishRelay.create()
    override val showMaintenanceHistoryActivity: PublishRelay<VehicleHistory> = PublishRelay.create()
    override val maintenanceHistory: BehaviorRelay<List<VehicleHistory>> = BehaviorRelay.create()
    /**
     * Emits Unit only as a signal, so the value itself carries no data.
     */
    override val iotFirmwareUpdateSuccess: PublishRelay<Unit> = PublishRelay.create()
}
