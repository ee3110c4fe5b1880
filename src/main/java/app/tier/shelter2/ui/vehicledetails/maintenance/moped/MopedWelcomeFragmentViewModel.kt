/*
 * Turns a vehicle pushed into the input relays into mileage and model values for display, and
 * creates a maintenance for that vehicle when the begin button is tapped. The view writes to Input
 * and observes Output. Both subscriptions are made in onViewResumed and dropped on pause, so
 * nothing is processed while paused. The vehicle relay replays its latest value, so a tap can
 * always be paired with the last vehicle seen.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.moped

import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.ui.base.BaseViewModel
import app.tier.shelter2.usecase.MaintenanceUseCase
import app.tier.shelter2.utils.INVALID_MILEAGE
import app.tier.shelter2.utils.trigger

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay

import io.reactivex.functions.BiFunction

class MopedWelcomeFragmentViewModel(
    private val useCase: MaintenanceUseCase
) : BaseViewModel() {

    interface Input {

        val vehicle: Relay<Vehicle>

        val beginMaintenanceTapped: Relay<Unit>
    }

    interface Output {

        val mileage: Relay<Long>

        val vehicleModel: Relay<String>

        val beginMaintenance: Relay<String>

        val error: Relay<Unit>

        val loading: Relay<Boolean>
    }

    val input: Input = object : Input {
        // A BehaviorRelay keeps the last vehicle, so withLatestFrom and the subscription made
        // again on each resume both see it.
        override val vehicle: Relay<Vehicle> = BehaviorRelay.create()

        override val beginMaintenanceTapped: Relay<Unit> = PublishRelay.create()
    }

    val output: Output = object : Output {
        override val mileage: Relay<Long> = BehaviorRelay.create()

        override val vehicleModel: Relay<String> = BehaviorRelay.create()

        override val beginMaintenance: Relay<String> = PublishRelay.create()

        override val error: Relay<Unit> = PublishRelay.create()

        override val loading: Relay<Boolean> = BehaviorRelay.create()
    }

    override fun onViewResumed() {
        super.onViewResumed()

        disposeOnPause(
            input.vehicle.subscribe { vehicle ->
                output.apply {
                    // If there is no last maintenance, or its mileage is null, INVALID_MILEAGE is
                    // emitted instead.
                    mileage.accept(vehicle.lastMaintenance?.mileage ?: INVALID_MILEAGE)
                    vehicleModel.accept(vehicle.model.toString())
                }
            }
        )

        // Each tap sets loading to true, takes the latest vehicle, and calls createMaintenance
        // with its vehicleId. doOnEach then clears loading on success and on error alike. An error
        // ends this chain, so later taps are ignored until the next resume subscribes again.
        disposeOnPause(
            input.beginMaintenanceTapped
                .doOnNext { output.loading.accept(true) }
                .withLatestFrom(input.vehicle, BiFunction<Unit, Vehicle, Vehicle> { _, vehicle -> vehicle })
                .flatMapSingle { useCase.createMaintenance(it.vehicleId) }
                .doOnEach { output.loading.accept(false) }
                .subscribe(
                    { output.beginMaintenance.accept(it.vehicleId) },
                    { output.error.trigger() }
                )
        )
    }

}
