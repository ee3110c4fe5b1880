/*
 * Runs the splash screen. Once the view reports that the app is up to date, it checks whether a
 * user is logged in and fetches categories, then fires either the main or the login navigation
 * event. A failed category fetch is recorded and replaced by an empty list, so navigation still
 * happens. Separately, it stores location fixes from the network provider and from the fused
 * client in the location cache. Both subscriptions start in onViewCreated and go to
 * disposeOnDestroy, and network updates are removed when the view is destroyed.
 */
package app.tier.shelter2.ui.splash

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import app.tier.shelter2.ui.base.BaseViewModel
import app.tier.shelter2.usecase.LocationUseCase
import app.tier.shelter2.usecase.SplashUseCase
import app.tier.shelter2.utils.Optional
import app.tier.shelter2.utils.crashtracker.CrashTracker
import app.tier.shelter2.utils.trigger
import com.google.android.gms.location.FusedLocationProviderClient
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.Relay
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlin.Unit

class SplashFragmentViewModel(
    private val splashUseCase: SplashUseCase,
    private val locationUseCase: LocationUseCase,
    private val context: Context,
    private val crashTracker: CrashTracker
) : BaseViewModel() {

    /**
     * The view pushes these relays: appIsUpToDate starts the login check, and updateLocationCache
     * hands over the fused client used for caching locations.
     */
    interface Input {
        val appIsUpToDate: Relay<Unit>
        val updateLocationCache: Relay<FusedLocationProviderClient>
    }

    interface Output {
        val navigateToLogin: Relay<Unit>
        val navigateToMain: Relay<Unit>
    }

    /**
     * BehaviorRelay replays its latest value to new subscribers, so an event pushed before
     * onViewCreated subscribes is still delivered.
     */
    val input = object : Input {
        override val appIsUpToDate = BehaviorRelay.create<Unit>()
        override val updateLocationCache = BehaviorRelay.create<FusedLocationProviderClient>()
    }

    /**
     * Being BehaviorRelays, these replay the last navigation event to any observer that subscribes
     * again.
     */
    val output = object : Output {
        override val navigateToLogin = BehaviorRelay.create<Unit>()
        override val navigateToMain = BehaviorRelay.create<Unit>()
    }

    /**
     * Each network-provider fix is wrapped in Optional and written to the cache.
     */
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            locationUseCase.storeSafely(Optional.ofNullable(location))
        }

        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    override fun onViewCreated() {
        super.onViewCreated()

        // Because of flatMap, every appIsUpToDate emission runs the whole chain again. The
        // category list is discarded and map puts isLoggedIn back, so navigation waits only for
        // the fetch to finish or fail. observeOn moves the navigation triggers onto the main
        // thread.
        input.appIsUpToDate
            .flatMap { splashUseCase.isLoggedIn().toObservable() }
            .flatMap { isLoggedIn ->
                splashUseCase
                    .fetchCategories()
                    .toObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError { crashTracker.recordException(it) }
                    .onErrorResumeNext(Observable.just(emptyList()))
                    .map { isLoggedIn }
            }
            .subscribe { isLoggedIn ->
                if (isLoggedIn) {
                    output.navigateToMain.trigger()
                } else {
                    output.navigateToLogin.trigger()
                }
            }
            .disposeOnDestroy()

        input.updateLocationCache
            .subscribe(::updateLocationCache)
            .disposeOnDestroy()
    }

    override fun onViewDestroyed() {
        // The network updates requested below run until the screen is gone.
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)
        super.onViewDestroyed()
    }

    /**
     * If the network provider is on, updates are requested every 2000 ms with no minimum distance.
     * Otherwise the last known network location is stored once and may be null, hence ofNullable.
     * The fused last location is stored independently, so both sources may write the cache in
     * either order.
     */
    private fun updateLocationCache(fusedLocationProviderClient: FusedLocationProviderClient) {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_REFRESH_TIME, 0f,
                    locationListener)
        } else {
            locationUseCase.storeSafely(Optional.ofNullable(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)))
        }

        fusedLocationProviderClient.lastLocation.addOnSuccessListener {
            locationUseCase.storeSafely(Optional.ofNullable(it))
        }
    }

    companion object {
        /**
         * Minimum time between network location updates, in milliseconds.
         */
        const val LOCATION_REFRESH_TIME = 2000L
    }
}
