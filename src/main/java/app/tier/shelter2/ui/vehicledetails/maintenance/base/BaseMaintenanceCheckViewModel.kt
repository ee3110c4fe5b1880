/*
 * Drives a vehicle maintenance-check screen. On resume it loads the maintenance record for the
 * vehicle id given in the input relays, and a subclass picks which checks to show. Edited checks
 * are sent to the use case. Output relays report the checks, a loading flag, errors and the
 * vehicle id to continue with. All subscriptions are made on resume and disposed on pause, so each
 * resume subscribes again.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.base

import app.tier.shelter2.model.Maintenance
import app.tier.shelter2.model.MaintenanceProcess
import app.tier.shelter2.ui.base.BaseViewModel
import app.tier.shelter2.usecase.MaintenanceUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker
import app.tier.shelter2.utils.trigger
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables

abstract class BaseMaintenanceCheckViewModel(
    private val useCase: MaintenanceUseCase,
    private val crashTracker: CrashTracker
) : BaseViewModel() {

  val input = object : Input {
    override val vehicleId = BehaviorRelay.create<String>()
    override val updatedMaintenanceProcess = PublishRelay.create<MaintenanceProcess>()
    override val nextPressed = PublishRelay.create<Unit>()
  }

  val output = object : Output {
    override val maintenanceChecks = BehaviorRelay.create<List<MaintenanceProcess>>()
    override val shouldEnableNextButton = BehaviorRelay.createDefault(false)
    override val next = PublishRelay.create<String>()
    override val error = PublishRelay.create<Unit>()
    override val loading = BehaviorRelay.create<Boolean>()

  }

  override fun onViewResumed() {
    super.onViewResumed()

    // Emits only once both relays hold a value; loading has no default, so the button stays
    // disabled until a load starts.
    Observables.combineLatest(output.maintenanceChecks, output.loading)
        .subscribe {
          val isComplete = isMaintenanceCheckComplete(it.first)
          val isLoading = it.second
          output.shouldEnableNextButton.accept(isComplete && !isLoading)
        }.disposeOnPause()

    // take(1) loads only the first id seen per resume; doOnEach clears loading on the result, an
    // error or completion alike.
    input.vehicleId
        .take(1)
        .doOnNext { output.loading.accept(true) }
        .flatMap { useCase.getMaintenance(it) }
        .doOnEach { output.loading.accept(false) }
        .subscribe({
          // An empty result leaves any previously shown checks unchanged.
          it.fold(
              ifNone = {},
              ifSome = {
                output.maintenanceChecks.accept(getMaintenanceChecks(it))
              }
          )
        }, {
          crashTracker.recordException(it)
          output.error.trigger()
        })
        .disposeOnPause()

    input.updatedMaintenanceProcess
        // focus change and IME "done" can fire right after each other
        .distinctUntilChanged()
        .doOnNext { output.loading.accept(true) }
        .switchMap {
          // switchMap drops a pending update when a newer process arrives; errors are recorded and
          // swallowed here so later edits still reach the use case.
          useCase.updateMaintenanceProcess(it)
              .doOnError {
                crashTracker.recordException(it)
                output.error.trigger()
              }
              .toObservable()
              .onErrorResumeNext(Observable.empty())
        }
        .subscribe()
        .disposeOnPause()

    // Presses before any vehicle id has arrived are dropped by withLatestFrom.
    input.nextPressed
        .withLatestFrom(input.vehicleId, { _, vehicleId -> vehicleId })
        .subscribe(output.next)
        .disposeOnPause()
  }

  /**
   * Subclasses decide which checks of the record to show and when the list counts as complete for
   * enabling next.
   */
  abstract fun getMaintenanceChecks(maintenance: Maintenance): List<MaintenanceProcess>
  abstract fun isMaintenanceCheckComplete(checks: List<MaintenanceProcess>): Boolean

  interface Input {
    val vehicleId: Relay<String>
    val updatedMaintenanceProcess: Relay<MaintenanceProcess>
    val nextPressed: Relay<Unit>
  }

  interface Output {
    val maintenanceChecks: Relay<List<MaintenanceProcess>>
    val shouldEnableNextButton: Relay<Boolean>
    val next: Relay<String>
    val error: Relay<Unit>
    val loading: Relay<Boolean>
  }
}
