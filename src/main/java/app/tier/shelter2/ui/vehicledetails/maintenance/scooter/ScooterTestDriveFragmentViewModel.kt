/*
 * Runs the scooter test-drive step: the view feeds a vehicle id and Next presses into input, and
 * reads button state, navigation, errors and loading from output. On each resume, the first
 * vehicle id loads that vehicle's maintenance and stores its test-drive check. A Next press saves
 * that check with status NO_ISSUE and emits the vehicle id on next. Every subscription is dropped
 * on pause and rebuilt on the next resume.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.scooter

import app.tier.shelter2.model.MaintenanceProcess
import app.tier.shelter2.model.MaintenanceProcessStatus
import app.tier.shelter2.ui.base.BaseViewModel
import app.tier.shelter2.usecase.MaintenanceUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker
import app.tier.shelter2.utils.trigger

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay

import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables

class ScooterTestDriveFragmentViewModel(
  private val useCase: MaintenanceUseCase,
  private val crashTracker: CrashTracker
) : BaseViewModel() {

  /**
   * Holds the loaded test-drive check and stays empty if no maintenance record is found; while
   * empty, Next stays disabled and presses are dropped by withLatestFrom.
   */
  internal val testDriveMaintenanceProcess = BehaviorRelay.create<MaintenanceProcess>()

  val input = object : Input {
    override val vehicleId = BehaviorRelay.create<String>()
    override val nextPressed = PublishRelay.create<Unit>()
  }

  val output = object : Output {
    override val shouldEnableNextButton = BehaviorRelay.createDefault<Boolean>(false)
    override val next = PublishRelay.create<String>()
    override val error = PublishRelay.create<Unit>()
    override val loading = BehaviorRelay.create<Boolean>()
  }

  override fun onViewResumed() {
    super.onViewResumed()

    // combineLatest waits until both a process and a loading value exist, so the button stays
    // false until a check loads and then follows !isLoading.
    disposeOnPause(
      Observables.combineLatest(testDriveMaintenanceProcess, output.loading)
        .subscribe { (_, isLoading) ->
          output.shouldEnableNextButton.accept(!isLoading)
        }
    )

    // Only the first vehicle id per resume is used; doOnEach clears loading on a result, on
    // completion and on error alike.
    disposeOnPause(
      input
        .vehicleId
        .take(1)
        .doOnNext { output.loading.accept(true) }
        .flatMap { useCase.getMaintenance(it) }
        .doOnEach { output.loading.accept(false) }
        .subscribe(
          { optional ->
            optional.fold(
              ifNone = {},
              ifSome = {
                val process = useCase.getTestDriveCheck(it)
                testDriveMaintenanceProcess.accept(process)
              }
            )
          },
          {
            crashTracker.recordException(it)
            output.error.trigger()
          }
        )
    )

    // switchMap cancels an earlier save still running if Next is pressed again.
    disposeOnPause(
      input
        .nextPressed
        .withLatestFrom(
          testDriveMaintenanceProcess
        ) { _, process -> process }
        .doOnNext { output.loading.accept(true) }
        .switchMap { process ->
          useCase
            .updateMaintenanceProcess(
              process.copy(
                status = MaintenanceProcessStatus.NO_ISSUE
              )
            )
            .doOnError {
              // The error is recorded and reported here, then swallowed below so this stream keeps
              // handling Next presses after a failed save.
              crashTracker.recordException(it)
              output.error.trigger()
              output.loading.accept(false)
            }
            .toObservable()
            .onErrorResumeNext(Observable.empty())
        }
        .withLatestFrom(input.vehicleId, { _, vehicleId -> vehicleId })
        .subscribe(
          output.next
        )
    )
  }

  interface Input {
    val vehicleId: Relay<String>
    val nextPressed: Relay<Unit>
  }

  interface Output {
    val shouldEnableNextButton: Relay<Boolean>
    val next: Relay<String>
    val error: Relay<Unit>
    val loading: Relay<Boolean>
  }
}
