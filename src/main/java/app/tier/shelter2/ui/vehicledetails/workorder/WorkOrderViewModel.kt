/*
 * Loads one work order and submits feedback on it through RxJava relays that the screen pushes
 * into and observes. onViewCreated wires two streams. Each workOrderId emitted fetches the detail
 * and publishes it on output.workOrder. Each feedbackResults list is validated and, if complete,
 * submitted with the latest vehicleId, vehicleCode and workOrderId, producing a SubmissionResult.
 * Both streams set output.loading while working and clear it when done or failed. All three id
 * inputs need a value before feedback is sent, because withLatestFrom drops feedback that arrives
 * while any of them is still empty.
 */
package app.tier.shelter2.ui.vehicledetails.workorder

import app.tier.shelter2.model.FeedbackResult
import app.tier.shelter2.model.WorkOrderDetail
import app.tier.shelter2.ui.base.BaseViewModel
import app.tier.shelter2.usecase.WorkOrderUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class WorkOrderViewModel(
    private val useCase: WorkOrderUseCase,
    private val crashTracker: CrashTracker
) : BaseViewModel() {
    /**
     * One outcome per feedback list: the use case succeeded, validation failed before any call, or
     * the use case failed.
     */
    sealed class SubmissionResult {
        object Success : SubmissionResult()
        object MissingFeedback : SubmissionResult()
        object Error : SubmissionResult()
    }

    interface Input {
        val workOrderId: Relay<Int>
        val vehicleId: Relay<String>
        val vehicleCode: Relay<Int>
        val feedbackResults: Relay<List<FeedbackResult>>
    }

    interface Output {
        val workOrder: Relay<WorkOrderDetail>
        val loading: Relay<Boolean>
        val submissionResult: Relay<SubmissionResult>
    }

    val input: Input = object : Input {
        // BehaviorRelay keeps the last value, so the submission stream's withLatestFrom can read
        // it whenever feedback arrives.
        override val workOrderId = BehaviorRelay.create<Int>()
        override val vehicleId = BehaviorRelay.create<String>()
        override val vehicleCode = BehaviorRelay.create<Int>()
        // PublishRelay, so each list the screen sends is handled once and no earlier list is
        // replayed.
        override val feedbackResults = PublishRelay.create<List<FeedbackResult>>()
    }

    val output: Output = object : Output {
        override val workOrder = PublishRelay.create<WorkOrderDetail>()
        // Starts false so an observer sees not-loading until the first request begins.
        override val loading = BehaviorRelay.createDefault(false)
        override val submissionResult = PublishRelay.create<SubmissionResult>()
    }

    override fun onViewCreated() {
        super.onViewCreated()

        disposeOnDestroy(
            input.workOrderId.doOnNext { output.loading.accept(true) }
                .flatMap { workOrderId ->
                    useCase.getWorkOrder(workOrderId).toObservable()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError { 
                            // Loading is cleared here because the subscribe block never runs for a
                            // failed fetch. The error is then swallowed, so later ids can still be
                            // loaded.
                            output.loading.accept(false)
                            crashTracker.recordException(it)
                        }
                        .onErrorResumeNext(Observable.empty())
                }
                .subscribe {
                    output.workOrder.accept(it)
                    output.loading.accept(false)
                }
        )

        disposeOnDestroy(
            input.feedbackResults
                .doOnNext { output.loading.accept(true) }
                .withLatestFrom(input.vehicleId) { results, vehicleId ->
                    results to vehicleId
                }
                .withLatestFrom(input.vehicleCode) { (results, vehicleId), vehicleCode ->
                    Triple(results, vehicleId, vehicleCode)
                }
                .withLatestFrom(input.workOrderId) { data, workOrderId ->
                    data to workOrderId
                }
                .flatMap { (data, workOrderId) ->
                    val (results, vehicleId, vehicleCode) = data
                    // Incomplete feedback never reaches the use case. It emits MissingFeedback
                    // instead, so subscribe still clears loading.
                    if (results.validate()) {
                        useCase.submitWorkOrder(workOrderId, vehicleId, vehicleCode, results).toObservable()
                            .observeOn(AndroidSchedulers.mainThread())
                            .map<SubmissionResult> { SubmissionResult.Success }
                            .doOnError { crashTracker.recordException(it) }
                            .onErrorResumeNext(Observable.just(SubmissionResult.Error))
                    } else {
                        Observable.just(SubmissionResult.MissingFeedback)
                    }
                }
                .subscribe {
                    output.submissionResult.accept(it)
                    output.loading.accept(false)
                }
        )
    }

    // Every input must be non-blank and every check must be ticked.
    private fun List<FeedbackResult>.validate(): Boolean = all {
        // Example: [Input("  "), Check(true)] fails on the blank input, [Input("a"), Check(false)]
        // fails on the check, and an empty list passes.
        when (it) {
            is FeedbackResult.Input -> it.value.isNotBlank()
            is FeedbackResult.Check -> it.value
        }
    }
}
