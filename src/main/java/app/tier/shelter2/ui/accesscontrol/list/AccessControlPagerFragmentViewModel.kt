/*
 * On each resume, loads mechanics through the use case and pushes the list into a relay that the
 * fragment observes. The subscription is disposed on pause, so loading runs only while the screen
 * is resumed.
 */
package app.tier.shelter2.ui.accesscontrol.list

import app.tier.shelter2.model.ShelterUser
import app.tier.shelter2.ui.base.BaseViewModel
import app.tier.shelter2.ui.base.EventBus
import app.tier.shelter2.ui.main.MainActivity
import app.tier.shelter2.usecase.AccessControlUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import io.reactivex.android.schedulers.AndroidSchedulers

class AccessControlPagerFragmentViewModel(
    private val useCase: AccessControlUseCase,
    private val eventBus: EventBus,
    private val crashTracker: CrashTracker
) : BaseViewModel() {

    interface Output {
        val mechanics: Relay<List<ShelterUser>>
    }

    val output = object : Output {
        // PublishRelay keeps no last value, so an observer that subscribes after an emission waits
        // for the next load.
        override val mechanics = PublishRelay.create<List<ShelterUser>>()
    }

    override fun onViewResumed() {
        super.onViewResumed()
        // Ensures the mechanic list is reloaded on every resume
        eventBus.mainActivityEvents.startWith(MainActivity.Events.RELOAD_CONTENTS).flatMap {
            when (it) {
                // On failure the relay receives an empty list, which still hides the fragment's
                // progress bar. The error is recorded, and onErrorReturn swallows it so the event
                // stream keeps listening.
                MainActivity.Events.RELOAD_CONTENTS ->
                    useCase.getMechanics()
                        .toObservable()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(output.mechanics::accept)
                        .doOnError { error ->
                            output.mechanics.accept(emptyList())
                            crashTracker.recordException(error)
                        }
                        .map { Unit }
                        .onErrorReturn { }
            }
        }.subscribe().let { disposeOnPause(it) }
    }
}
