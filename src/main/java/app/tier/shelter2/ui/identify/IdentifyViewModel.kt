/*
 * Turns typed vehicle codes, QR scans and registration requests into vehicle lookups, and reports
 * progress, errors and results through output relays. Typed codes and vehicle QR codes both feed
 * the private inputCode relay. Each lookup result goes through handleVehicleResult, which either
 * emits an error, asks the screen to confirm registration, registers the vehicle directly, or
 * hands it to identifySuccess. identifySuccess starts a background location update and forwards
 * the vehicle to output.success. Input subscriptions are made in onViewResumed and released on
 * pause, while the location-update chain is set up once in onViewCreated.
 */
package app.tier.shelter2.ui.identify

import app.tier.shelter2.datasource.UserPreferencesDataSource
import app.tier.shelter2.datasource.VehicleHistoryDataSource
import app.tier.shelter2.exception.IdentificationError
import app.tier.shelter2.exception.UnknownVehicleModelException
import app.tier.shelter2.model.ApiErrorResponse
import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.ui.base.BaseViewModel
import app.tier.shelter2.usecase.IdentifyUseCase
import app.tier.shelter2.usecase.VehicleLocationUpdateUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker
import app.tier.shelter2.utils.retryWithCountAndDelay

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import com.squareup.moshi.Moshi

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import retrofit2.HttpException

class IdentifyViewModel(
    private val identifyUseCase: IdentifyUseCase,
    private val vehicleLocationUpdateUseCase: VehicleLocationUpdateUseCase,
    private val userPreferencesDataSource: UserPreferencesDataSource,
    private val vehicleHistoryDataSource: VehicleHistoryDataSource,
    private val crashTracker: CrashTracker,
    private val moshi: Moshi
) : BaseViewModel() {

    /**
     * Events the screen pushes into the view model; they are only acted on between resume and
     * pause.
     */
    interface Input {
        val code: Relay<String>
        val qrScanResult: Relay<String>
        val page: Relay<Int>
        val registerVehicle: Relay<String>
        val saveToHistory: Relay<String>
        val autoUnlockTapped: Relay<Unit>
    }

    /**
     * BehaviorRelay outputs replay their latest value to a new subscriber, while PublishRelay
     * outputs only reach subscribers present at emission.
     */
    interface Output {
        val progress: Relay<Boolean>
        val success: Relay<Vehicle>
        val error: Relay<IdentificationError>
        val keyboardVisible: Relay<Boolean>
        val confirmRegistration: Relay<String>
        val loadFromHistory: Relay<List<String>>
        val shouldDisplayAutoUnlockOff: Relay<Boolean>
        val showBatteryDetails: Relay<String>
    }

    /**
     * Every input is a PublishRelay, so an event accepted while no subscription is active is
     * dropped rather than queued.
     */
    val input: Input = object : Input {
        override val code: PublishRelay<String> = PublishRelay.create()
        override val qrScanResult: PublishRelay<String> = PublishRelay.create()
        override val page: PublishRelay<Int> = PublishRelay.create()
        override val registerVehicle: PublishRelay<String> = PublishRelay.create()
        override val saveToHistory: PublishRelay<String> = PublishRelay.create()
        override val autoUnlockTapped: PublishRelay<Unit> = PublishRelay.create()
    }

    val output: Output = object : Output {
        // Starts as false so a subscriber immediately sees a non-loading state.
        override val progress: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
        override val success: PublishRelay<Vehicle> = PublishRelay.create()
        override val error: PublishRelay<IdentificationError> = PublishRelay.create()
        override val keyboardVisible: BehaviorRelay<Boolean> = BehaviorRelay.create()
        override val confirmRegistration: PublishRelay<String> = PublishRelay.create()
        override val loadFromHistory: BehaviorRelay<List<String>> = BehaviorRelay.create()
        override val shouldDisplayAutoUnlockOff: BehaviorRelay<Boolean> = BehaviorRelay.create()
        override val showBatteryDetails: PublishRelay<String> = PublishRelay.create()
    }

    /**
     * Shared entry point for the lookup pipeline, fed by both input.code and vehicle QR scans.
     */
    private val inputCode: PublishRelay<String> = PublishRelay.create()
    /**
     * Subscribed in onViewCreated rather than on resume, so location updates requested before a
     * pause are not cut off by it.
     */
    private val updateVehicleLocation: PublishRelay<String> = PublishRelay.create()
    /**
     * Collects vehicles from direct lookups and from completed registrations, so both take the
     * same success path.
     */
    private val identifySuccess: PublishRelay<Vehicle> = PublishRelay.create()

    override fun onViewCreated() {
        super.onViewCreated()

        // Each vehicle id gets its own update, retried with a count of 8 and a 1-second delay. Any
        // final error becomes Unit, because an error reaching the outer stream would end this
        // subscription and stop every later update.
        updateVehicleLocation
            .flatMap { vehicleId ->
                vehicleLocationUpdateUseCase
                    .updateVehicleLocation(vehicleId)
                    .retryWithCountAndDelay(8, 1, TimeUnit.SECONDS)
                    .andThen(Observable.just(Unit))
                    .onErrorReturnItem(Unit) // Ignore errors
            }
            .subscribe()
            .disposeOnDestroy()
    }

    override fun onViewResumed() {
        super.onViewResumed()

        // The location update is requested before the vehicle is forwarded to output.success.
        identifySuccess
            .doOnNext { vehicle -> updateVehicleLocation.accept(vehicle.vehicleId) }
            .subscribe(output.success)
            .disposeOnPause()

        input.qrScanResult
            .subscribe {
                // A vehicle QR code rejoins the typed-code pipeline, a battery code goes straight
                // to the screen, and anything else becomes an UnknownQrCode error.
                when (val identifiedObject = identifyUseCase.identifyObjectBy(it)) {
                    is IdentifiedObject.Vehicle -> inputCode.accept(identifiedObject.vehicleCode)
                    is IdentifiedObject.Battery -> output.showBatteryDetails.accept(identifiedObject.batteryQrCode)
                    is IdentifiedObject.Unknown -> output.error.accept(IdentificationError.UnknownQrCode)
                }
            }
            .disposeOnPause()

        input.autoUnlockTapped
            .subscribe {
                // Flips the stored preference and then emits the new stored value.
                userPreferencesDataSource.autoUnlock = !userPreferencesDataSource.autoUnlock
                output.shouldDisplayAutoUnlockOff.accept(userPreferencesDataSource.autoUnlock)
            }
            .disposeOnPause()

        input.code.subscribe(inputCode).disposeOnPause()
        // Only page index 1 shows the keyboard; any other page hides it.
        input.page.map { page -> page == 1 }.subscribe(output.keyboardVisible).disposeOnPause()

        // Clears any previous error and shows progress before the registration request starts.
        input.registerVehicle
            .doOnNext {
                output.error.accept(IdentificationError.None)
                output.progress.accept(true)
            }
            .flatMap {
                // Errors are recorded, mapped to Other and swallowed with an empty Observable, so
                // one failed registration does not end the outer stream and later requests still
                // run.
                identifyUseCase.registerVehicle(it).toObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorResumeNext { t: Throwable ->
                        crashTracker.recordException(t)
                        output.error.accept(IdentificationError.Other)
                        output.progress.accept(false)
                        Observable.empty()
                    }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { output.progress.accept(false) }
            .subscribe(identifySuccess)
            .disposeOnPause()

        // Lookup pipeline: each code clears the error, shows progress, fetches the vehicle and
        // passes it to handleVehicleResult.
        inputCode
            .doOnNext {
                output.error.accept(IdentificationError.None)
                output.progress.accept(true)
            }
            .flatMap { code ->
                identifyUseCase.getVehicle(code)
                    .observeOn(AndroidSchedulers.mainThread())
                    .toObservable()
                    .onErrorResumeNext { throwable: Throwable ->
                        if (throwable !is IllegalArgumentException) {
                            crashTracker.recordException(throwable)
                        }
                        output.error.accept(getLoadError(throwable))
                        output.progress.accept(false)
                        Observable.empty()
                    }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { output.progress.accept(false) }
            .subscribe { vehicle ->
                handleVehicleResult(vehicle)
            }
            .disposeOnPause()

        input.saveToHistory
            .subscribe(vehicleHistoryDataSource::save)
            .disposeOnPause()

        output.loadFromHistory.accept(vehicleHistoryDataSource.load())
        output.shouldDisplayAutoUnlockOff.accept(userPreferencesDataSource.autoUnlock)
    }

    override fun onViewPaused() {
        output.keyboardVisible.accept(false)
        super.onViewPaused()
    }

    /**
     * Checks the vehicle's external state first, then its model, then whether it is registered.
     * For example, an UNREGISTERED vehicle in MAINTENANCE with an allowed state and supported
     * model is pushed back into input.registerVehicle, keeping progress on. An UNREGISTERED
     * vehicle in any other allowed state stops progress and emits its id to confirmRegistration.
     */
    private fun handleVehicleResult(vehicle: Vehicle) {
        val deployed = identifyUseCase.isStateAllowed(vehicle.externalState)
        if (!deployed) {
            output.progress.accept(false)
            output.error.accept(IdentificationError.ForbiddenState(vehicle.externalState))
        } else if (!identifyUseCase.isModelSupported(vehicle.model)) {
            crashTracker.recordException(UnknownVehicleModelException(vehicle.vehicleCode))
            output.progress.accept(false)
            output.error.accept(IdentificationError.UnknownModel)
        } else {
            if (vehicle.state == Vehicle.InternalState.UNREGISTERED) {
                if (vehicle.externalState == Vehicle.ExternalState.MAINTENANCE) {
                    // Vehicles in maintenance are registered without asking
                    input.registerVehicle.accept(vehicle.vehicleId)
                } else {
                    output.progress.accept(false)
                    output.confirmRegistration.accept(vehicle.vehicleId)
                }
            } else {
                // An already registered vehicle leaves progress on here; success handling goes
                // through identifySuccess.
                identifySuccess.accept(vehicle)
            }
        }
    }

    /**
     * Maps a lookup failure to a user-facing error; any type other than these two becomes Other.
     */
    private fun getLoadError(t: Throwable): IdentificationError {
        return when (t) {
            is IllegalArgumentException -> IdentificationError.CodeError
            is HttpException -> parseHttpException(t)
            else -> IdentificationError.Other
        }
    }

    /**
     * Just for parsing error code send by backend.
     */
    private fun parseHttpException(ex: HttpException): IdentificationError {
        // A 404 gives VehicleNotFound without reading the response body.
        return if (ex.code() == HTTP_STATUS_NOT_FOUND) {
            IdentificationError.VehicleNotFound
        } else {
            // Takes the raw error body text, which is null when there is no response or no error
            // body.
            val errorText = ex.response()?.errorBody()?.charStream()?.readText()
            if (errorText != null) {
                // Only the first error in the body is checked; a body that is not such JSON gives
                // Other.
                val apiError = runCatching { moshi.adapter(ApiErrorResponse::class.java).fromJson(errorText)?.errors?.firstOrNull() }.getOrNull()
                // Only the backend code 11 is recognised; a missing error, missing code or any
                // other code gives Other.
                when (apiError?.code) {
                    ERROR_CODE_EMPTY_IOT_ID -> IdentificationError.EmptyIotId
                    else -> IdentificationError.Other
                }
            } else {
                IdentificationError.Other
            }
        }
    }

    /**
     * HTTP status and backend error code that parseHttpException compares against.
     */
    companion object {
        private const val HTTP_STATUS_NOT_FOUND = 404

        private const val ERROR_CODE_EMPTY_IOT_ID = 11
    }
}
