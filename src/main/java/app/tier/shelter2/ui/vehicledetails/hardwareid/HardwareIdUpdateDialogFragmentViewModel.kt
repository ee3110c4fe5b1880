/*
 * Backs a dialog that changes a vehicle's hardware ID: the view pushes values into the input
 * relays and observes the output relays. onViewResumed sets up three subscriptions, each passed to
 * disposeOnPause: the enable state, the validity of the typed ID, and the update call through
 * HardwareIdUseCase. The update chain writes loading, and the enable-state subscription reads it
 * back, so the button turns off during a request. A tap is ignored until both vehicleId and
 * newHardwareId have emitted.
 */
package app.tier.shelter2.ui.vehicledetails.hardwareid

import app.tier.shelter2.R
import app.tier.shelter2.exception.HardwareIdConflictException
import app.tier.shelter2.ui.base.BaseViewModel
import app.tier.shelter2.usecase.HardwareIdUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables

class HardwareIdUpdateDialogFragmentViewModel(
  private val useCase: HardwareIdUseCase,
  private val crashTracker: CrashTracker
) : BaseViewModel() {

  interface Input {
    val vehicleId: Relay<String>
    val oldHardwareId: Relay<String>
    val newHardwareId: Relay<String>
    val updateTapped: Relay<Unit>
  }

  sealed class UpdateResult {
    object Success : UpdateResult()
    sealed class Error : UpdateResult() {
      object HardwareIdConflict : Error()
      object Generic : Error()
    }
  }

  interface Output {
    val shouldEnableUpdate: Relay<Boolean>
    val hardwareIdValidity: Relay<HardwareIdValidity>
    val updateResult: Relay<UpdateResult>
    val loading: Relay<Boolean>
  }

  val input = object : Input {
    // BehaviorRelays replay their latest value, so values pushed before onViewResumed are still
    // seen.
    override val vehicleId: BehaviorRelay<String> = BehaviorRelay.create()
    override val oldHardwareId: BehaviorRelay<String> = BehaviorRelay.create()
    override val newHardwareId: BehaviorRelay<String> = BehaviorRelay.create()
    override val updateTapped: PublishRelay<Unit> = PublishRelay.create()
  }

  val output = object : Output {
    // Both defaults are false, and loading's default lets combineLatest emit as soon as the two
    // IDs arrive.
    override val shouldEnableUpdate: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
    override val hardwareIdValidity: BehaviorRelay<HardwareIdValidity> = BehaviorRelay.create()
    override val updateResult: PublishRelay<UpdateResult> = PublishRelay.create()
    override val loading: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
  }

  override fun onViewResumed() {
    super.onViewResumed()
    // Any change to either ID or to loading recomputes the flag. For example, old "A1" and new
    // "A1" give false even when the ID is valid.
    Observables.combineLatest(input.oldHardwareId, input.newHardwareId, output.loading)
      .subscribe { (oldHardwareId, newHardwareId, isLoading) ->
        output.shouldEnableUpdate.accept(
          newHardwareId != oldHardwareId &&
            useCase.isHardwareIdValid(newHardwareId) &&
            !isLoading
        )
      }.disposeOnPause()

    // A blank entry reports Valid, so an empty field shows no error.
    input.newHardwareId
      .subscribe { newHardwareId ->
        output.hardwareIdValidity.accept(
          if (newHardwareId.isNotBlank())
            useCase.getHardwareIdValidity(newHardwareId)
          else HardwareIdValidity.Valid
        )
      }.disposeOnPause()

    // Each tap pairs with the latest vehicle ID and new ID, and flatMap lets overlapping taps run
    // at once. doFinally also clears loading when the chain ends or is disposed.
    input.updateTapped
      .withLatestFrom(input.vehicleId) { _, vehicleId -> vehicleId }
      .withLatestFrom(input.newHardwareId) { vehicleId, hardwareId -> vehicleId to hardwareId }
      .doOnNext { output.loading.accept(true) }
      .flatMap { (vehicleId, hardwareId) ->
        useCase.updateIotHardwareID(vehicleId, hardwareId)
          .andThen(Observable.just(Unit))
      }
      .doOnNext { output.loading.accept(false) }
      .doFinally { output.loading.accept(false) }
      .subscribe({
        output.updateResult.accept(UpdateResult.Success)
      }) { throwable ->
        crashTracker.recordException(throwable)
        // Only HardwareIdConflictException maps to its own error type; every other throwable
        // becomes Generic.
        output.updateResult.accept(
          if (throwable is HardwareIdConflictException) UpdateResult.Error.HardwareIdConflict
          else UpdateResult.Error.Generic
        )
      }.disposeOnPause()
  }

  /**
   * Picks between two drawable resources for the input field based on the error flag.
   */
  fun getInputFieldBackground(shouldShowError: Boolean): Int {
    return when (shouldShowError) {
      true -> R.drawable.background_upper_rounded_lightgray_error
      else -> R.drawable.background_upper_rounded_lightgray
    }
  }
}
