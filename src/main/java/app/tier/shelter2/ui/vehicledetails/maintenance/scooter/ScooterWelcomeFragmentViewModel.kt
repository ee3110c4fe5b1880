/*
 * Drives the scooter maintenance welcome screen. A vehicle pushed into input.vehicle becomes the
 * ride minutes and model text on output. A begin tap asks MaintenanceUseCase to create a
 * maintenance for the newest vehicle, with loading shown around the call. The view feeds the input
 * relays and observes the output relays: the BehaviorRelays replay their last value to late
 * subscribers, while the PublishRelays deliver only one-shot events to current ones. Both
 * subscriptions are made in onViewResumed and tied to disposeOnPause, so they live only between
 * resume and pause.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.scooter

import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.ui.base.BaseViewModel
import app.tier.shelter2.usecase.MaintenanceUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker
import app.tier.shelter2.utils.INVALID_RIDE_MINUTES
import app.tier.shelter2.utils.trigger

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay

class ScooterWelcomeFragmentViewModel(
     private val useCase: MaintenanceUseCase,
     private val crashTracker: CrashTracker
) : BaseViewModel() {
    interface Input {
        val beginMaintenanceTapped: Relay<Unit>
        val vehicle: Relay<Vehicle>
    }

    interface Output {
        val traveledMinutes: Relay<Int>
        val vehicleModel: Relay<String>
        val beginMaintenance: Relay<String> // Vehicle id
        val error: Relay<Unit>
        val loading: Relay<Boolean>
    }

    val input = object : Input {
        override val beginMaintenanceTapped: PublishRelay<Unit> = PublishRelay.create()
        override val vehicle: BehaviorRelay<Vehicle> = BehaviorRelay.create()
    }

    val output = object : Output {
        override val traveledMinutes: BehaviorRelay<Int> = BehaviorRelay.create()
        override val vehicleModel: BehaviorRelay<String> = BehaviorRelay.create()
        override val beginMaintenance: PublishRelay<String> = PublishRelay.create()
        override val error: PublishRelay<Unit> = PublishRelay.create()
        override val loading: BehaviorRelay<Boolean> = BehaviorRelay.create()
    }

    override fun onViewResumed() {
        super.onViewResumed()

        // Runs for every vehicle emitted, including the last one that the BehaviorRelay replays
        // right after subscribing.
        input.vehicle.subscribe {
            // -1 marks a missing ride time
            output.traveledMinutes.accept(it?.lastMaintenance?.rideMin ?: INVALID_RIDE_MINUTES)
            output.vehicleModel.accept(it.model.toString())
        }.disposeOnPause()

        // withLatestFrom pairs each tap with the newest vehicle, so a tap made before any vehicle
        // has arrived goes no further than the first doOnNext.
        input.beginMaintenanceTapped
            .doOnNext { output.loading.accept(true) }
            .withLatestFrom(input.vehicle) { _, vehicle -> vehicle }
            .flatMapSingle {
                // Because this is flatMapSingle, quick repeated taps can start several creations
                // that run at the same time.
                useCase.createMaintenance(it.vehicleId)
            }
            .doOnNext { output.loading.accept(false) }
            .doFinally { output.loading.accept(false) }
            .subscribe({
                // The emitted id comes from the object the use case returns, not from the input
                // vehicle.
                output.beginMaintenance.accept(it.vehicleId)
            }, {
                // An error ends this subscription, so the exception is recorded and shown once
                // through output.error.
                crashTracker.recordException(it)
                output.error.trigger()
            }).disposeOnPause()
    }
}
