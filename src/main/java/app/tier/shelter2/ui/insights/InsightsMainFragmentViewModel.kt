/*
 * On each resume, loads the current user and then fetches that user's warehouse statistic and the
 * warehouse leaderboard. Results and loading flags go out through BehaviorRelays that the view
 * observes. The user relay joins the reload step to both fetch chains, so every user value re-runs
 * both requests. Every subscription is disposed on pause and rebuilt on the next resume. Errors
 * are sent to the crash tracker and replaced with empty values.
 */
package app.tier.shelter2.ui.insights

import app.tier.shelter2.model.LeaderboardEntry
import app.tier.shelter2.model.ShelterUser
import app.tier.shelter2.model.WarehouseStat
import app.tier.shelter2.ui.base.BaseViewModel
import app.tier.shelter2.ui.base.EventBus
import app.tier.shelter2.ui.main.MainActivity
import app.tier.shelter2.usecase.NavigationUseCase
import app.tier.shelter2.usecase.WarehouseUseCase
import app.tier.shelter2.utils.Optional
import app.tier.shelter2.utils.crashtracker.CrashTracker

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.Relay

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class InsightsMainFragmentViewModel(
    private val warehouseUseCase: WarehouseUseCase,
    private val navigationUseCase: NavigationUseCase,
    private val eventBus: EventBus,
    private val crashTracker: CrashTracker,
) : BaseViewModel() {

    interface Output {
        val warehouseStat: Relay<Optional<WarehouseStat>>
        val warehouseLeaderboard: Relay<List<LeaderboardEntry>>
        val loading: Relay<Boolean>
        val dynamicDataLoading: Relay<Boolean>
    }

    /**
     * Holds the latest user, or None when loading failed. As a BehaviorRelay, it replays its last
     * value to new subscribers, so a resume can start the fetches with the previous user before
     * the reload finishes.
     */
    val user: BehaviorRelay<Optional<ShelterUser>> = BehaviorRelay.create()

    /**
     * Every relay is a BehaviorRelay, so a view that subscribes late still gets the latest
     * statistic, leaderboard and loading state.
     */
    val output = object : Output {
        override val warehouseStat = BehaviorRelay.create<Optional<WarehouseStat>>()
        override val warehouseLeaderboard = BehaviorRelay.create<List<LeaderboardEntry>>()
        override val loading: BehaviorRelay<Boolean> = BehaviorRelay.create()
        override val dynamicDataLoading: BehaviorRelay<Boolean> = BehaviorRelay.create()
    }

    override fun onViewResumed() {
        super.onViewResumed()
        // The initial event makes sure the user is reloaded on every resume
        eventBus.mainActivityEvents.startWith(MainActivity.Events.RELOAD_CONTENTS).flatMap {
            when (it) {
                // The error is handled inside flatMap, so one failed load does not end the outer
                // event stream that later reload events depend on.
                MainActivity.Events.RELOAD_CONTENTS -> navigationUseCase.getUser().toObservable()
                    .doOnNext { userData -> user.accept(Optional.ofNullable(userData)) }.doOnError {
                        user.accept(Optional.None())
                        crashTracker.recordException(it)
                    }
            }.map { Unit }.onErrorReturn { }
        }.subscribe().disposeOnPause()

        // A present user fetches the statistic for its activeWarehouseId. A None user emits None
        // without making a request.
        user.doOnNext { output.dynamicDataLoading.accept(true) }.flatMap {
            if (it is Optional.Some) {
                warehouseUseCase.getWarehouseStatistic(it.value.activeWarehouseId).map { stat ->
                    Optional.ofNullable(stat)
                }.toObservable().doOnError { crashTracker.recordException(it) }
                    .onErrorResumeNext(Observable.just(Optional.None()))
            } else Observable.just(Optional.None())
        }.doOnNext { output.dynamicDataLoading.accept(false) }.observeOn(AndroidSchedulers.mainThread())
            .subscribe(output.warehouseStat).disposeOnPause()

        // The user value only triggers this fetch; the leaderboard request ignores it, and a
        // failure publishes an empty list.
        user.doOnNext { output.loading.accept(true) }.flatMap {
            warehouseUseCase.getWarehouseLeaderboard().toObservable()
                .doOnError { crashTracker.recordException(it) }
                .onErrorResumeNext(Observable.just(listOf()))
        }.doOnNext { output.loading.accept(false) }.observeOn(AndroidSchedulers.mainThread())
            .subscribe(output.warehouseLeaderboard).disposeOnPause()
    }

}
