/*
 * Feeds the main screen's drawer header, role-filtered menu, warehouse picker and sign-out flow
 * from a single stream of the current ShelterUser. The view pushes events into the Input relays.
 * Subscriptions built in onViewCreated and onViewResumed combine those events with the private
 * user relay and the last known location, then emit on the Output relays. The user relay is the
 * shared state: it is filled by getUser on every resume and by the result of each successful
 * warehouse change. Subscriptions made in onViewCreated last until destroy, while those made in
 * onViewResumed are disposed on pause and rebuilt on the next resume.
 */
package app.tier.shelter2.ui.main

import android.location.Location
import app.tier.shelter2.model.ShelterUser
import app.tier.shelter2.model.Warehouse
import app.tier.shelter2.ui.base.BaseViewModel
import app.tier.shelter2.usecase.LocationUseCase
import app.tier.shelter2.usecase.NavigationUseCase
import app.tier.shelter2.utils.Optional
import app.tier.shelter2.utils.trigger
import app.tier.shelter2.utils.crashtracker.CrashTracker
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import com.jakewharton.rxrelay2.ReplayRelay
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class MainActivityViewModel(
    private val navigationUseCase: NavigationUseCase,
    private val locationUseCase: LocationUseCase,
    private val crashTracker: CrashTracker
) : BaseViewModel() {

    companion object {
        /**
         * The list order is the drawer order, because calculateDrawerItems only filters this list
         * and never reorders it.
         */
        val possibleItems = listOf<NavigationItem>(
            NavigationItem.Identify,
            NavigationItem.Mechanics,
            NavigationItem.OutfleetingRequests,
            NavigationItem.Insights,
            NavigationItem.MyFleet,
            NavigationItem.Privacy,
            NavigationItem.SignOut
        )
    }

    val input: Input = object : Input {
        override val warehouseSelectorClicked: PublishRelay<Unit> = PublishRelay.create()
        override val selectWarehouse: PublishRelay<Warehouse> = PublishRelay.create()
        override val signOut = PublishRelay.create<Unit>()
        override val signOutFinished: PublishRelay<Unit> = PublishRelay.create()
    }

    val output: Output = object : Output {
        override val userName: BehaviorRelay<String> = BehaviorRelay.create()
        override val userEmail: BehaviorRelay<String> = BehaviorRelay.create()
        override val userWarehouse: BehaviorRelay<Warehouse> = BehaviorRelay.create()
        override val navigationItems: BehaviorRelay<List<NavigationItem>> = BehaviorRelay.create()
        override val showWarehouses: PublishRelay<Pair<Int, List<Warehouse>>> = PublishRelay.create()
        override val warehouseSelected: PublishRelay<Unit> = PublishRelay.create()
        override val signOutOptions: PublishRelay<GoogleSignInOptions> = PublishRelay.create()
        override val signOutFinished: PublishRelay<Unit> = PublishRelay.create()

        override val showWarehouseSelector = PublishRelay.create<Pair<Int, List<Warehouse>>>()
        override val showWarehouseSelectorWithMark = PublishRelay.create<Triple<Int, List<Warehouse>, Int>>()

        // ReplayRelay hands every earlier value to a new subscriber, so a view that subscribes
        // late still gets each location result pushed since creation.
        override val locationNotAvailable = ReplayRelay.create<Unit>()
        override val locationAvailable = ReplayRelay.create<Boolean>()
    }

    /**
     * A BehaviorRelay keeps the latest user, so withLatestFrom and any new subscriber see it at
     * once.
     */
    private val user = BehaviorRelay.create<ShelterUser>()

    override fun onViewCreated() {
        super.onViewCreated()

        user.subscribe { user ->
            output.userName.accept(user.fullName)
            output.userEmail.accept(user.email)
            // If activeWarehouseId matches no warehouse in the list, userWarehouse gets nothing
            // and keeps its previous value.
            user.warehouses.find { it.id == user.activeWarehouseId }?.let {
                output.userWarehouse.accept(it)
            }
            output.navigationItems.accept(calculateDrawerItems(user))
        }.disposeOnDestroy()

        // Clicks that arrive before any user has been emitted are dropped by withLatestFrom.
        input.warehouseSelectorClicked.withLatestFrom(user) { _, user -> Pair(user.activeWarehouseId, user.warehouses) }
            .subscribe(output.showWarehouses)
            .disposeOnDestroy()

        // A failed setActiveWarehouse is recorded and replaced with an empty stream, so the outer
        // chain stays alive and the user relay keeps its old value. Only a success triggers
        // warehouseSelected and pushes the returned user into the relay, which refreshes the
        // header and menu.
        input.selectWarehouse.flatMap {
            navigationUseCase.setActiveWarehouse(it)
                .toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { crashTracker.recordException(it) }
                .onErrorResumeNext(Observable.empty())
        }
            .doOnNext { output.warehouseSelected.trigger() }
            .subscribe(user).disposeOnDestroy()

        // Each tap builds fresh Google options for the view. Firebase sign-out runs only when the
        // view reports back through signOutFinished.
        input.signOut.map { signInOptions() }.subscribe { output.signOutOptions.accept(it) }.disposeOnDestroy()
        input.signOutFinished.subscribe { FirebaseAuth.getInstance().signOut(); output.signOutFinished.trigger() }
            .disposeOnDestroy()

        // A click is paired with the most recent value the location source has emitted. A click
        // made before the location source emits is dropped.
        output.showWarehouses
            .withLatestFrom(locationUseCase.getLastKnownLocation().toObservable()) { selectedWh, location -> Triple(selectedWh.first, selectedWh.second, location) }
            .subscribe { (selectedWhId, allWh, location) ->
                location.fold({
                    output.showWarehouseSelector.accept(Pair(selectedWhId, allWh))
                }, { loc ->
                    val optimalWhId = closestWarehouseId(allWh, loc)
                    // If the selected warehouse is already the nearest one, the selector is shown
                    // without a mark.
                    if (optimalWhId == selectedWhId) {
                        output.showWarehouseSelector.accept(selectedWhId to allWh)
                    } else {
                        // The third value is a list index, not an id. For example, with selected
                        // id 7 and the nearest warehouse id 3 at position 2, the output is (7,
                        // list, 2). With an empty list the nearest id is -1, so the mark index is
                        // also -1.
                        output.showWarehouseSelectorWithMark.accept(Triple(selectedWhId, allWh, allWh.indexOfFirst { it.id == optimalWhId }))
                    }
                })
            }
            .disposeOnDestroy()

    }

    override fun onViewResumed() {
        super.onViewResumed()

        // This reloads the user every time the screen comes back to the foreground.
        navigationUseCase.getUser()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(user)
            .disposeOnPause()

        // The relay replays its current user, so on each resume this check runs again. It emits
        // true or false depending on whether the active warehouse is the nearest one, or emits a
        // Unit on locationNotAvailable when there is no location.
        user.map { it.activeWarehouseId to it.warehouses }
            .withLatestFrom(
                locationUseCase.getLastKnownLocation().toObservable()
            ) { selectedWh: Pair<Int, List<Warehouse>>, location: Optional<Location> -> Triple(selectedWh.first, selectedWh.second, location) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { (selectedWhId, allWh, location) ->
                location.fold({
                    output.locationNotAvailable.trigger()
                }, { loc ->
                    output.locationAvailable.accept(selectedWhId == closestWarehouseId(allWh, loc))
                })
            }
            .disposeOnPause()

    }

    private fun calculateDrawerItems(user: ShelterUser): List<NavigationItem> {
        // Any item whose roles do not contain the user's role is left out of the drawer.
        return possibleItems.filter { user.role in it.roles }
    }

    private fun signInOptions() = GoogleSignInOptions
        .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
        .requestEmail()
        .build()

    interface Input {
        val warehouseSelectorClicked: Relay<Unit>
        val selectWarehouse: Relay<Warehouse>
        val signOut: Relay<Unit>
        val signOutFinished: Relay<Unit>
    }

    interface Output {
        val userName: Relay<String>
        val userEmail: Relay<String>
        val userWarehouse: Relay<Warehouse>
        val navigationItems: Relay<List<NavigationItem>>
        val showWarehouses: Relay<Pair<Int, List<Warehouse>>>
        val warehouseSelected: Relay<Unit>
        val signOutOptions: Relay<GoogleSignInOptions>
        val signOutFinished: Relay<Unit>
        val showWarehouseSelector: Relay<Pair<Int, List<Warehouse>>>
        val showWarehouseSelectorWithMark: Relay<Triple<Int, List<Warehouse>, Int>>
        val locationNotAvailable: Relay<Unit>
        val locationAvailable: Relay<Boolean>
    }

    // Id of the nearest warehouse (first one on ties), or -1 when the list is empty.
    fun closestWarehouseId(warehouses: List<Warehouse>, currentLocation: Location): Int {
        // The null seed is always replaced by the first warehouse. A later warehouse replaces it
        // only when its distance is strictly smaller. For distances 500, 200 and 200 metres, the
        // second warehouse wins.
        return warehouses.fold(null as Pair<Warehouse, Float>?) { result, whouse ->
            val whouseLocation = Location("wh_${whouse.id}").apply {
                longitude = whouse.lng
                latitude = whouse.lat
            }
            val distance = currentLocation.distanceTo(whouseLocation)
            if (result == null || result.second > distance) {
                whouse to distance
            } else {
                result
            }
        }?.first?.id ?: -1
    }


}
