/*
 * Turns a scanned QR string and the vehicle code into a front fork ID update and reports loading,
 * success and error through relays. The fragment feeds the inputs and observes the outputs, while
 * the update pipeline is built in onViewResumed and disposed on pause.
 */
package app.tier.shelter2.ui.vehicledetails.frontforkid

import app.tier.shelter2.ui.base.BaseViewModel
import app.tier.shelter2.usecase.FrontForkIdUseCase
import app.tier.shelter2.utils.trigger
import app.tier.shelter2.utils.crashtracker.CrashTracker

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay

import io.reactivex.Observable

class FrontForkIdReportScannerFragmentViewModel(
    private val useCase: FrontForkIdUseCase,
    private val crashTracker: CrashTracker
) : BaseViewModel() {

    interface Input {
        val vehicleCode: Relay<Int>
        val qrScanResult: Relay<String>
    }
    val input: Input = object : Input {
        // A BehaviorRelay keeps the last code so scans arriving later can still pair with it.
        override val vehicleCode = BehaviorRelay.create<Int>()
        override val qrScanResult = BehaviorRelay.create<String>()
    }

    interface Output {
        val isLoading: Relay<Boolean>
        val success: Relay<Unit>
        val error: Relay<Unit>
    }
    val output: Output = object : Output {
        // Starts false, and being a BehaviorRelay it gives each new subscriber the current state.
        override val isLoading = BehaviorRelay.createDefault(false)
        // One-shot events reach only current subscribers, which the fragment sets up in onResume.
        override val success = PublishRelay.create<Unit>()
        override val error = PublishRelay.create<Unit>()
    }

    override fun onViewResumed() {
        super.onViewResumed()

        // Scans arriving before any vehicle code are dropped; the pair is (scan, code), so the use
        // case gets the code first and the scan second.
        input.qrScanResult
            .withLatestFrom(input.vehicleCode) { scanResult, vehicleCode -> scanResult to vehicleCode }
            .doOnNext {
                output.isLoading.accept(true)
            }
            .flatMap { scanResultVehicleCodePair ->
                useCase.updateVehicleFrontForkId(scanResultVehicleCodePair.second, scanResultVehicleCodePair.first)
                    .doOnComplete {
                        output.success.trigger()
                    }
                    .doOnError {
                        crashTracker.recordException(it)
                        output.error.trigger()
                    }
                    .onErrorComplete()
                    .andThen(Observable.just(Unit))
            }
            .doOnNext {
                output.isLoading.accept(false)
            }
            .doFinally {
                output.isLoading.accept(false)
            }
            .subscribe()
            .disposeOnPause()

    }

}
