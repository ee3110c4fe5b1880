/*
 * Backs a screen for replacing a vehicle's front fork id, with the view pushing into the input
 * relays and reading the output relays. onViewResumed wires three Rx chains that are disposed on
 * pause. These chains recompute whether update is allowed, toggle the second-part error styling,
 * and run the update request. Loading is set before the request and cleared after it, which also
 * blocks further taps.
 */
package app.tier.shelter2.ui.vehicledetails.frontforkid

import app.tier.shelter2.R
import app.tier.shelter2.ui.base.BaseViewModel
import app.tier.shelter2.usecase.FrontForkIdUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker
import app.tier.shelter2.utils.trigger
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables

class FrontForkIdReportInputFragmentViewModel(
    private val useCase: FrontForkIdUseCase,
    private val crashTracker: CrashTracker
) : BaseViewModel() {

    interface Input {
        val vehicleCode: Relay<Int>
        val oldFrontForkId: BehaviorRelay<FrontForkId>
        val newFrontForkId: BehaviorRelay<FrontForkId>
        val updateTapped: Relay<Unit>
    }

    /**
     * Ids and vehicle code are BehaviorRelays so combineLatest and withLatestFrom see their latest
     * value, while taps use a PublishRelay so an old tap is not replayed when the chains are
     * rebuilt on resume.
     */
    val input: Input = object : Input {
        override val vehicleCode = BehaviorRelay.create<Int>()
        override val oldFrontForkId = BehaviorRelay.createDefault<FrontForkId>(FrontForkId("", ""))
        override val newFrontForkId = BehaviorRelay.createDefault<FrontForkId>(FrontForkId("", ""))
        override val updateTapped = PublishRelay.create<Unit>()
    }

    interface Output {
        val shouldEnableUpdate: Relay<Boolean>
        val secondPartOfIdError: Relay<SecondPartOfIdError>
        val loading: Relay<Boolean>
        val updateSuccess: Relay<Unit>
        val updateError: Relay<Unit>
    }

    val output: Output = object : Output {
        override val shouldEnableUpdate = BehaviorRelay.createDefault<Boolean>(false)
        override val secondPartOfIdError =
            BehaviorRelay.createDefault(SecondPartOfIdError(false, getSecondPartOfIdErrorBackground(false)))
        override val loading = BehaviorRelay.createDefault<Boolean>(false)
        override val updateSuccess = PublishRelay.create<Unit>()
        override val updateError = PublishRelay.create<Unit>()
    }

    override fun onViewResumed() {
        super.onViewResumed()

        // Every source has a value at subscription, so this emits at once; update is enabled only
        // when the new id differs from the old, passes validation and no request is running.
        Observables.combineLatest(
            input.oldFrontForkId,
            input.newFrontForkId,
            output.loading
        )
            .subscribe { (oldId, newId, loading) ->
                output.shouldEnableUpdate.accept(newId != oldId && useCase.isValidFrontForkId(newId) && !loading)
            }
            .disposeOnPause()

        input.newFrontForkId
            .subscribe { newId ->
                val isError = shouldShowSecondPartOfIdError(newId)
                val background = getSecondPartOfIdErrorBackground(isError)
                output.secondPartOfIdError.accept(SecondPartOfIdError(isError, background))
            }
            .disposeOnPause()

        // withLatestFrom drops a tap that arrives before any vehicle code has been pushed.
        input.updateTapped
            .doOnNext { output.loading.accept(true) }
            .withLatestFrom(input.vehicleCode) { _, vehicleCode -> vehicleCode }
            .withLatestFrom(input.newFrontForkId) { vehicleCode, newId -> vehicleCode to newId }
            .map { (vehicleCode, newId) -> vehicleCode to useCase.correctFrontForkId(newId) }
            .flatMap { (vehicleCode, correctedNewId) ->
                useCase.updateVehicleFrontForkId(vehicleCode, correctedNewId)
                    .doOnComplete { output.updateSuccess.trigger() }
                    .doOnError { throwable ->
                        crashTracker.recordException(throwable)
                        output.updateError.trigger()
                    }
                    .onErrorComplete()
                    .andThen(Observable.just(Unit))
            }
            .doOnNext { output.loading.accept(false) }
            .doFinally { output.loading.accept(false) }
            .subscribe()
            .disposeOnPause()
    }

    /**
     * Requires both type and second part to be non-blank, so a partially filled id is not marked
     * red while typing.
     */
    private fun shouldShowSecondPartOfIdError(ffId: FrontForkId) =
        ffId.type.isNotBlank() && ffId.secondPartOfId.isNotBlank() && !useCase.isValidFrontForkId(ffId)

    fun isValidFrontForkId(frontForkId: String) = useCase.isValidFrontForkId(frontForkId)

    fun getTypeValues() = useCase.typeValues

    private fun getSecondPartOfIdErrorBackground(shouldBeRed: Boolean) =
        if (shouldBeRed) R.drawable.background_upper_rounded_lightgray_error else
            R.drawable.background_upper_rounded_lightgray

    /**
     * Keeps visibility and background together so the view applies them in one step.
     */
    data class SecondPartOfIdError(
        val isVisible: Boolean,
        val backgroundDrawable: Int
    )
}
