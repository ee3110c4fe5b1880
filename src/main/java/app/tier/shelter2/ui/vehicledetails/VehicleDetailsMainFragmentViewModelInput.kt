/*
 * Implements the view model's Input with Rx relays: callers push state and events through accept,
 * and the view model subscribes to these same objects.
 */
package app.tier.shelter2.ui.vehicledetails

import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.model.VehicleHistory

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay

import kotlin.Unit

class VehicleDetailsMainFragmentViewModelInput : VehicleDetailsMainFragmentViewModel.Input {
    /**
     * BehaviorRelay replays its latest value to each new subscriber; vehicle has no value until
     * the first accept, while allowVehicleInteractions starts as true.
     */
    override val vehicle = BehaviorRelay.create<Vehicle>()
    override val allowVehicleInteractions = BehaviorRelay.createDefault(true)

    /**
     * PublishRelay stores nothing, so a tap reaches only the subscribers present at that moment.
     */
    override val ringTapped = PublishRelay.create<Unit>()
    override val lockUnlockTapped = PublishRelay.create<Unit>()
    override val footpadTapped = PublishRelay.create<Unit>()
    override val batteryEjectTapped = PublishRelay.create<Unit>()
    override val trunkTapped = PublishRelay.create<Unit>()
    override val helmetTapped = PublishRelay.create<Unit>()
    override val deployTapped = PublishRelay.create<Unit>()
    override val repairTapped = PublishRelay.create<Unit>()

    override val mapTapped = PublishRelay.create<Unit>()
    override val maintenanceTapped = PublishRelay.create<Unit>()

    override val historyScreenResumed = PublishRelay.create<Unit>()

    /**
     * These relays carry a payload instead of Unit.
     */
    override val historyItemTapped = PublishRelay.create<VehicleHistory>()
  	override val copyText = PublishRelay.create<String>()
	override val autoUnlock = PublishRelay.create<Vehicle>()
    override val iotFirmwareUpdateTapped = PublishRelay.create<Unit>()

}
