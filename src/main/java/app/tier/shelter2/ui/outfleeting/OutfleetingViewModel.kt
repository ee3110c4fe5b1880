/*
 * Runs the outfleeting screen through Rx relays. The view pushes accept and reject ids into input
 * and observes loading and requests on output. While the view is resumed, requests load once at
 * once and again on every RELOAD_CONTENTS event from the event bus. Each accept or reject is
 * followed by a fresh fetch. Every subscription is disposed on pause and rebuilt in onViewResumed.
 */
package app.tier.shelter2.ui.outfleeting

import app.tier.shelter2.model.OutfleetingRequestWrapper
import app.tier.shelter2.ui.base.BaseViewModel
import app.tier.shelter2.ui.base.EventBus
import app.tier.shelter2.ui.main.MainActivity
import app.tier.shelter2.usecase.OutfleetingUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import kotlin.Pair

class OutfleetingViewModel(
  private val outfleetingUseCase: OutfleetingUseCase,
  private val eventBus: EventBus,
  private val crashTracker: CrashTracker
) : BaseViewModel() {
  interface Input {
    val requestAcceptClicked: Relay<Int>
    val requestRejectClicked: Relay<Int>
  }

  interface Output {
    val loading: Relay<Boolean>
    val requests: Relay<Pair<String, List<OutfleetingRequestWrapper>>>
  }

  val input = object : Input {
    override val requestAcceptClicked: PublishRelay<Int> = PublishRelay.create()
    override val requestRejectClicked: PublishRelay<Int> = PublishRelay.create()
  }

  val output = object : Output {
    // A PublishRelay keeps no last value, so a subscriber that arrives after an emission misses it
    // until the next load.
    override val loading: PublishRelay<Boolean> = PublishRelay.create()
    override val requests: PublishRelay<Pair<String, List<OutfleetingRequestWrapper>>> = PublishRelay.create()
  }

  override fun onViewResumed() {
    super.onViewResumed()

    eventBus.mainActivityEvents
      // Load once right away on subscribe
      .startWith(MainActivity.Events.RELOAD_CONTENTS)
      .flatMap {
        when (it) {
          MainActivity.Events.RELOAD_CONTENTS -> {
            // Loading turns true before the fetch, and doOnEach clears it on each item, error or
            // completion. Errors are recorded and mapped to Unit, so a failed fetch does not end
            // the event stream.
            output.loading.accept(true)
            outfleetingUseCase.getOutfleetingRequests()
              .doOnNext(output.requests)
              .doOnError { crashTracker.recordException(it) }
              .doOnEach { output.loading.accept(false) }
              .map { Unit }
              .onErrorReturn { Unit }
          }
        }
      }
      .subscribe()
      .disposeOnPause()

    input.requestAcceptClicked
      .flatMap { requestId -> outfleetingUseCase.acceptRequest(requestId).toObservable() }
      .flatMap { outfleetingUseCase.getOutfleetingRequests() }
      .doOnError { crashTracker.recordException(it) }
      // A failed request or reload resubscribes, so the next click is handled again.
      .retry()
      .subscribe(output.requests)
      .disposeOnPause()

    // This chain works the same way as the accept chain. Only the use-case call differs.
    input.requestRejectClicked
      .flatMap { requestId -> outfleetingUseCase.rejectRequest(requestId).toObservable() }
      .flatMap { outfleetingUseCase.getOutfleetingRequests() }
      .doOnError { crashTracker.recordException(it) }
      .retry()
      .subscribe(output.requests)
      .disposeOnPause()
  }

}
