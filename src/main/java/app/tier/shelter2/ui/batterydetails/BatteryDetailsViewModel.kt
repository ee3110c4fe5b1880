/*
 * Drives a battery details screen with Rx relays: the view pushes a battery id, a selected damage
 * and free text into relays, and observes the output relays. Each battery id triggers a fetch of
 * the damage list. The selection, the description and the in-flight state are combined to decide
 * whether the reason field shows and whether the button is enabled. A tap reports the damage. All
 * three subscriptions are built in onViewResumed and disposed on pause, so they are rebuilt on
 * every resume.
 */
package app.tier.shelter2.ui.batterydetails

import app.tier.shelter2.model.BatteryDamage
import app.tier.shelter2.ui.base.BaseViewModel
import app.tier.shelter2.usecase.BatteryDetailsUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker
import app.tier.shelter2.utils.trigger
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables

class BatteryDetailsViewModel(
    private val useCase: BatteryDetailsUseCase,
    private val crashTracker: CrashTracker
) : BaseViewModel() {

    interface Output {
        val batteryDamageList: Relay<List<BatteryDamage>>
        val shouldDisplayOtherReasonContainer: Relay<Boolean>
        val shouldEnableDecommissionButton: Relay<Boolean>
        val decommissionSuccess: Relay<Unit>
        val decommissionError: Relay<Unit>
        val fatalError: Relay<Unit>

        val loading: Relay<Boolean>
        val buttonLoading: Relay<Boolean>
    }

    interface Input {
        val decommissionTapped: Relay<Unit>
        val otherDamageDescription: Relay<String>
    }

    /**
     * A BehaviorRelay replays its last id to each new subscriber, so every resume fetches the
     * damage list again for the same battery.
     */
    val batteryId = BehaviorRelay.create<String>()
    val selectedBatteryDamage = BehaviorRelay.create<BatteryDamage>()

    val input = object : Input {
        override val decommissionTapped = PublishRelay.create<Unit>()
        // Starting with "" lets combineLatest and the final withLatestFrom emit before the user
        // types anything.
        override val otherDamageDescription = BehaviorRelay.createDefault<String>("")
    }

    val output = object : Output {
        override val batteryDamageList = BehaviorRelay.create<List<BatteryDamage>>()
        override val shouldDisplayOtherReasonContainer = BehaviorRelay.createDefault<Boolean>(false)
        override val shouldEnableDecommissionButton = BehaviorRelay.createDefault<Boolean>(false)
        override val decommissionSuccess = PublishRelay.create<Unit>()
        override val decommissionError = PublishRelay.create<Unit>()
        override val fatalError = PublishRelay.create<Unit>()

        // Starts true so the screen shows loading before the first battery id arrives.
        override val loading = BehaviorRelay.createDefault<Boolean>(true)
        // Defaults to false so combineLatest emits as soon as a damage is selected.
        override val buttonLoading = BehaviorRelay.createDefault<Boolean>(false)
    }

    override fun onViewResumed() {
        super.onViewResumed()

        // Fetch Battery Damages
        batteryId
            .doOnNext { output.loading.accept(true) }
            .flatMapSingle { useCase.getBatteryDamages(it) }
            .doOnNext { output.loading.accept(false) }
            .doFinally { output.loading.accept(false) }
            .subscribe(
                { output.batteryDamageList.accept(it) },
                {
                    // A failed fetch ends this subscription, so later ids are ignored until the
                    // next resume resubscribes; doFinally still clears loading.
                    crashTracker.recordException(it)
                    output.fatalError.trigger()
                }
            )
            .disposeOnPause()

        // Decommission Button Enable + Show Other Reason container Binding
        Observables.combineLatest(
            selectedBatteryDamage,
            input.otherDamageDescription,
            output.buttonLoading
        ) { selectedBatteryDamage, otherDamageDescription, isLoading ->
            Triple(selectedBatteryDamage, otherDamageDescription, isLoading)
        }.subscribe(
            { (selectedBatteryDamage, otherDamageDescription, isLoading) ->
                output.shouldDisplayOtherReasonContainer.accept(
                    useCase.isOtherBatteryDamage(selectedBatteryDamage)
                )

                // For example, if the damage and text make decommission available but a report is
                // in flight (isLoading true), the button stays disabled.
                output.shouldEnableDecommissionButton.accept(
                    useCase.isDecommissionAvailable(
                        selectedBatteryDamage,
                        otherDamageDescription
                    ) && !isLoading
                )
            },
            {
                crashTracker.recordException(it)
                output.fatalError.trigger()
            }
        ).disposeOnPause()

        // Report the selected damage when decommission is tapped
        input.decommissionTapped
            .withLatestFrom(batteryId) { _, batteryId -> batteryId }
            .withLatestFrom(selectedBatteryDamage) { batteryId, damage -> Pair(batteryId, damage) }
            .withLatestFrom(input.otherDamageDescription) { (batteryId, damage), otherDescription ->
                Triple(batteryId, damage, otherDescription)
            }
            .doOnNext { output.buttonLoading.accept(true) }
            .flatMap { (batteryId, damage, description) ->
                useCase.reportBatteryDamage(batteryId, damage, description)
                    .doOnComplete {
                        // Taps that arrive before a battery id and a damage have been emitted are
                        // dropped by withLatestFrom and never reach this report.
                        output.decommissionSuccess.trigger()
                    }
                    .doOnError {
                        crashTracker.recordException(it)
                        // onErrorComplete swallows the failure so the tap stream survives, and
                        // andThen emits Unit on both paths so buttonLoading is reset to false.
                        output.decommissionError.trigger()
                    }
                    .onErrorComplete()
                    .andThen(Observable.just(Unit))
            }
            .doOnNext { output.buttonLoading.accept(false) }
            .doFinally { output.buttonLoading.accept(false) }
            .subscribe()
            .disposeOnPause()
    }

    /**
     * Runs the same use-case check that sets shouldDisplayOtherReasonContainer, so the view can
     * ask about a damage directly.
     */
    fun isOtherBatteryDamage(selectedDamage: BatteryDamage) =
        useCase.isOtherBatteryDamage(selectedDamage)
}
