/*
 * Drives a screen that loads, edits, invites, suspends and deletes a mechanic user through
 * reactive relays. The view pushes events into the Input relays and observes the Output relays,
 * and onViewCreated wires every subscription and disposes each one on destroy. The sign of userId
 * picks the mode: a negative id means a new user to invite, with edit on and save disabled, while
 * a positive id loads that user and sends save clicks to an update. Use-case results move to the
 * main thread before they reach the outputs, and updateButtonState recomputes the save button from
 * the latest email and name.
 */
package app.tier.shelter2.ui.userdetail.detail

import android.util.Patterns

import app.tier.shelter2.exception.InvalidEmailException
import app.tier.shelter2.exception.SuspiciousRecipientException
import app.tier.shelter2.model.ShelterUser
import app.tier.shelter2.model.Warehouse
import app.tier.shelter2.ui.base.BaseViewModel
import app.tier.shelter2.ui.component.TierButton.State
import app.tier.shelter2.usecase.AccessControlUseCase
import app.tier.shelter2.usecase.MechanicUseCase
import app.tier.shelter2.utils.trigger
import app.tier.shelter2.utils.crashtracker.CrashTracker

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.NoSuchElementException

import retrofit2.HttpException

class UserDetailViewModel constructor(
    private val mechanicUseCase: MechanicUseCase,
    private val accessControlUseCase: AccessControlUseCase,
    private val crashTracker: CrashTracker
) : BaseViewModel() {

    /**
     * The BehaviorRelays (userId, name, email) replay their latest value, so the withLatestFrom
     * and take(1) calls below can read them at any time. The PublishRelays carry one-shot clicks
     * and are not replayed to late subscribers.
     */
    val input = object : Input {
        override val userId: BehaviorRelay<Int> = BehaviorRelay.create()
        override val editClicked: PublishRelay<Unit> = PublishRelay.create()
        override val deleteClicked: PublishRelay<Unit> = PublishRelay.create()
        override val saveClicked: PublishRelay<FormData> = PublishRelay.create()
        override val name: BehaviorRelay<String> = BehaviorRelay.create()
        override val email: BehaviorRelay<String> = BehaviorRelay.create()
        override val suspend: PublishRelay<Unit> = PublishRelay.create()
        override val delete: PublishRelay<Unit> = PublishRelay.create()
    }

    val output = object : Output {
        // edit and saveButtonState start with defaults so that the first editClicked already finds
        // values for both of its withLatestFrom reads.
        override val edit: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
        override val warehouses: PublishRelay<List<Warehouse>> = PublishRelay.create()
        override val user: BehaviorRelay<ShelterUser> = BehaviorRelay.create()
        override val userInvited: PublishRelay<Boolean> = PublishRelay.create()
        override val emailInvalid: PublishRelay<Unit> = PublishRelay.create()
        override val recipientWarning: PublishRelay<Unit> = PublishRelay.create()
        override val saveButtonState: BehaviorRelay<State> = BehaviorRelay.createDefault(State.Enabled)
        override val suspendSuccess: PublishRelay<ToggleSuspendResult> = PublishRelay.create()
        override val availableDurations: PublishRelay<List<Duration>> = PublishRelay.create()
        override val deleteInfo: PublishRelay<String> = PublishRelay.create()
        override val deleteResult: PublishRelay<Boolean> = PublishRelay.create()
    }

    private val status: BehaviorRelay<ShelterUser.State> = BehaviorRelay.createDefault(ShelterUser.State.ACTIVE)
    /**
     * validateEmail sets this the first time it raises the recipient warning, and only that code
     * writes it. A later save with the same kind of address therefore passes straight through.
     */
    private var isRecipientWarningShown = false

    interface Input {
        val userId: Relay<Int>
        val editClicked: Relay<Unit>
        val deleteClicked: Relay<Unit>
        val saveClicked: Relay<FormData>
        val name: Relay<String>
        val email: Relay<String>
        val suspend: Relay<Unit>
        val delete: Relay<Unit>
    }

    interface Output {
        val warehouses: Relay<List<Warehouse>>
        val user: Relay<ShelterUser>
        val edit: BehaviorRelay<Boolean>
        val saveButtonState: BehaviorRelay<State>
        val userInvited: Relay<Boolean>
        val emailInvalid: Relay<Unit>
        val recipientWarning: Relay<Unit>
        val suspendSuccess: Relay<ToggleSuspendResult>
        val availableDurations: Relay<List<Duration>>
        val deleteInfo: Relay<String>
        val deleteResult: Relay<Boolean>
    }

    data class FormData(val name: String, val email: String, val warehouseId: Int, val duration: Int)

    sealed class Duration(val title: String, val timeInDays: Int) {
        /**
         * timeInDays * 24 * 60 * 60 stays an Int, and the final 1000L makes the product a Long.
         * For FourWeeks that is 2,419,200 * 1000 = 2,419,200,000, which is above Int's maximum of
         * 2,147,483,647.
         */
        fun toMillis() = timeInDays * 24 * 60 * 60 * 1000L

        object OneDay : Duration("One day", 1)
        object TwoDays : Duration("Two days", 2)
        object OneWeek : Duration("One week", 7)
        object FourWeeks : Duration("Four weeks", 28)
    }

    sealed class ToggleSuspendResult {
        object Suspended : ToggleSuspendResult()
        object Activated : ToggleSuspendResult()
        object Error : ToggleSuspendResult()
    }

    override fun onViewCreated() {
        super.onViewCreated()
        // Loads the current user once, then emits its warehouses with the active one first,
        // followed by the fixed list of durations.
        mechanicUseCase
            .getMrUser()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { mrUser ->
                output.warehouses.accept(getSortedWarehouses(mrUser))
                output.availableDurations.accept(listOf(
                    Duration.OneDay,
                    Duration.TwoDays,
                    Duration.OneWeek,
                    Duration.FourWeeks
                ))
            }.disposeOnDestroy()

        // A click toggles edit mode only while the save button is Enabled, so clicks during
        // Loading or Disabled are ignored. The new mode is the negation of the latest edit value.
        input.editClicked
            .withLatestFrom(output.saveButtonState) { _, state -> state }
            .filter { state -> state is State.Enabled }
            .withLatestFrom(output.edit) { _, edit -> edit }
            .subscribe { edit -> output.edit.accept(!edit) }
            .disposeOnDestroy()

        // Every change to name or email recomputes the save button state.
        input.name
            .doOnNext { updateButtonState() }
            .subscribe()
            .disposeOnDestroy()

        input.email
            .doOnNext { updateButtonState() }
            .subscribe()
            .disposeOnDestroy()

        // Suspend reads the latest userId and is skipped when the id is zero or below, which
        // covers a user that is not created yet. An error is reported as Error and swallowed
        // inside flatMap, so the outer stream keeps handling later clicks.
        input.suspend
            .withLatestFrom(input.userId) { _, userId -> userId }
            .filter { userId -> userId > 0 }
            .flatMap { userId ->
                accessControlUseCase.suspendMechanic(userId)
                    .toObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError {
                        output.suspendSuccess.accept(ToggleSuspendResult.Error)
                        crashTracker.recordException(it)
                    }
                    .onErrorResumeNext(Observable.empty())
            }
            .subscribe { user ->
                val result = if (user.status == ShelterUser.State.SUSPENDED) {
                    ToggleSuspendResult.Suspended
                } else {
                    ToggleSuspendResult.Activated
                }
                output.suspendSuccess.accept(result)
                output.user.accept(user)
            }
            .disposeOnDestroy()

        // initInviteObservable and initSaveObservable both subscribe to saveClicked. They split
        // each click by the sign of userId, so a single click reaches only one of the two paths.
        initDeleteObservable()
        initUserObservable()
        initInviteObservable()
        initSaveObservable()
    }

    private fun initDeleteObservable() {
        // Sends the loaded user's full name to deleteInfo. A click made before output.user has a
        // value is dropped by withLatestFrom.
        input.deleteClicked
            .withLatestFrom(output.user) { _, user -> user.fullName }
            .subscribe(output.deleteInfo)
            .disposeOnDestroy()

        // Forwards the Boolean from deleteMechanic to deleteResult on the main thread, using
        // whatever userId was last set.
        input.delete
            .withLatestFrom(input.userId) { _, userId -> userId }
            .flatMap { userId ->
                accessControlUseCase.deleteMechanic(userId)
                    .toObservable()
                    .observeOn(AndroidSchedulers.mainThread())
            }
            .subscribe(output.deleteResult)
            .disposeOnDestroy()
    }

    private fun initUserObservable() {
        // A negative id opens a blank form: edit is on and save is disabled until
        // updateButtonState sees a valid email and a non-empty name.
        input.userId
            .filter { userId -> userId < 0 }
            .subscribe {
                output.edit.accept(true)
                output.saveButtonState.accept(State.Disabled)
            }
            .disposeOnDestroy()

        // A positive id shows Loading while getMechanic runs, then publishes the user and
        // re-enables save. An id of zero matches neither this filter nor the negative one.
        input.userId
            .filter { userId -> userId > 0 }
            .doOnNext { output.saveButtonState.accept(State.Loading) }
            .flatMapSingle { userId -> mechanicUseCase.getMechanic(userId) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                status.accept(it.status)
                output.user.accept(it)
                output.saveButtonState.accept(State.Enabled)
            }
            .disposeOnDestroy()
    }

    private fun initSaveObservable() {
        // Handles saves for an existing user only. It turns edit off and shows Loading before
        // doing any work.
        input.saveClicked
            .withLatestFrom(input.userId) { formData, userId -> Pair(formData, userId) }
            .filter { it.second > 0 }
            .doOnNext {
                output.edit.accept(false)
                output.saveButtonState.accept(State.Loading)
            }
            // Each save fails on its own, so a failed save neither ends the stream nor drops a
            // later save still in flight.
            .flatMap { click ->
                Single.just(click)
                    .flatMap {
                        // The email format is checked before any network call, so an invalid
                        // address skips both the fetch and the update. The user is fetched again
                        // so that updateMechanic sends the current status unchanged.
                        if (Patterns.EMAIL_ADDRESS.matcher(it.first.email).matches()) {
                            Single.just(it)
                        } else {
                            Single.error(InvalidEmailException())
                        }
                    }
                    .flatMap { (formData, userId) ->
                        mechanicUseCase.getMechanic(userId)
                            .map { formData to it }
                    }
                    .flatMap { (formData, user) ->
                        mechanicUseCase.updateMechanic(
                            user.id,
                            formData.name,
                            formData.warehouseId,
                            formData.email,
                            user.status,
                            formData.duration
                        )
                    }
                    .toObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError {
                        // Only an invalid email raises emailInvalid. Any other failure just
                        // restores the button state from the current fields.
                        if (it is InvalidEmailException) {
                            output.emailInvalid.trigger()
                        }
                        updateButtonState()
                    }
                    .onErrorResumeNext(Observable.empty())
            }
            .subscribe { user ->
                output.user.accept(user)
                // After a successful update, the button state is computed again from the current
                // name and email.
                updateButtonState()
            }
            .disposeOnDestroy()
    }

    private fun initInviteObservable() {
        // Handles saves for a new user only, marked by a negative userId.
        input.saveClicked
            .withLatestFrom(input.userId) { formData, userId -> Pair(formData, userId) }
            .filter { it.second < 0 }
            .map { it.first }
            .doOnNext {
                output.saveButtonState.accept(State.Loading)
                output.edit.accept(false)
            }
            .flatMap {
                // Validation errors are handled and swallowed inside flatMap, so they never reach
                // retry. Errors from addMechanic fall through to the outer doOnError instead.
                validateEmail(it)
                    .doOnError { throwable ->
                        handleInviteError(throwable)
                        updateButtonState()
                        crashTracker.recordException(throwable)
                    }
                    .onErrorResumeNext(Observable.empty())
            }
            .flatMapSingle {
                // A failure here, such as an HTTP error, ends this subscription. The error goes to
                // the doOnError below, and retry then resubscribes.
                mechanicUseCase.addMechanic(
                    it.name,
                    it.warehouseId,
                    it.email,
                    it.duration
                )
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                handleInviteError(it)
                updateButtonState()
            }
            // A failed invite resubscribes, so the next save click is handled again.
            .retry()
            .subscribe {
                // A successful invite emits true, and a 409 conflict emits false through
                // handleInviteError.
                output.userInvited.accept(true)
                updateButtonState()
            }
            .disposeOnDestroy()
    }

    // Warns once about an internal recipient before letting the invite through
    private fun validateEmail(data: FormData): Observable<FormData> =
        if (Patterns.EMAIL_ADDRESS.matcher(data.email).matches()) {
            // The format check runs first. For example, the first save with a valid address on the
            // internal domain raises SuspiciousRecipientException and sets the flag, and the next
            // save with that address returns the data.
            if (data.email.endsWith("@company.example") && !isRecipientWarningShown) {
                isRecipientWarningShown = true
                Observable.error(SuspiciousRecipientException())
            } else {
                Observable.just(data)
            }
        } else {
            Observable.error(InvalidEmailException())
        }

    private fun handleInviteError(throwable: Throwable) {
        when (throwable) {
            is HttpException -> {
                val code = throwable.code()
                // Only status 409 emits userInvited(false). Other HTTP codes leave edit as the
                // save click set it, which is false.
                if (code == 409) {
                    output.userInvited.accept(false)
                }
            }
            is InvalidEmailException -> {
                output.edit.accept(false)
                output.emailInvalid.trigger()
            }
            is SuspiciousRecipientException -> {
                // Turns edit back on so the same form can be reviewed and submitted again. The
                // second submission passes because the flag is now set.
                output.recipientWarning.trigger()
                output.edit.accept(true)
                updateButtonState()
            }
            else -> {
                output.edit.accept(false)
            }
        }
    }

    private fun updateButtonState() =
        input.email
            .take(1)
            .map { Patterns.EMAIL_ADDRESS.matcher(it).matches() }
            .withLatestFrom(input.name) { isEmailValid, name -> isEmailValid && name.isNotEmpty() }
            .map { valid ->
                if (valid) State.Enabled else State.Disabled
            }
            .subscribe(output.saveButtonState)
            .disposeOnDestroy()

    // Moves the user's active warehouse to the front of the list
    private fun getSortedWarehouses(user: ShelterUser): List<Warehouse> {
        // Throws NoSuchElementException when no warehouse has the active id. For example, [A, B,
        // C] with C active becomes [C, A, B]. find and indexOf both use the first match, so a
        // duplicate is moved only once.
        val warehouses = user.warehouses.toMutableList()
        val activeWarehouse = warehouses.find { it.id == user.activeWarehouseId }
            ?: throw NoSuchElementException("Not able to find active warehouse for the current user")
        warehouses.removeAt(warehouses.indexOf(activeWarehouse))
        warehouses.add(0, activeWarehouse)
        return warehouses
    }
}
