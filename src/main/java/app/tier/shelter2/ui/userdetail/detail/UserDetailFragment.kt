/*
 * Shows one user's details and lets the user edit them, invite a user, suspend them or delete
 * them, by linking views to the Rx inputs and outputs of an injected view model. onViewCreated
 * sends text changes, save clicks and the user id to the view model, and renders what comes back:
 * the loaded user, the warehouse and duration lists, the button state and results. The fields
 * isEdit, isUserSuspended and isExpired are written by these subscriptions. onCreateOptionsMenu,
 * onBackPressed and updateTitle read them, which is why each change is followed by
 * invalidateOptionsMenu. The warehouses and durations lists stay index-aligned with their
 * spinners, so a selected position maps back to a model object.
 */
package app.tier.shelter2.ui.userdetail.detail

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.navigation.fragment.navArgs
import app.tier.shelter2.R
import app.tier.shelter2.model.ShelterUser
import app.tier.shelter2.model.Warehouse
import app.tier.shelter2.ui.base.BaseFragment
import app.tier.shelter2.ui.component.TierButton
import app.tier.shelter2.ui.userdetail.UserDetailActivity
import app.tier.shelter2.utils.color
import app.tier.shelter2.utils.hideKeyboardAndClearFocus
import app.tier.shelter2.utils.showErrorSnackbar
import app.tier.shelter2.utils.showKeyboardAndRequestFocus
import app.tier.shelter2.utils.showSnackbar
import app.tier.shelter2.utils.trigger
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.widget.textChanges
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.fragment_user_detail.*
import org.koin.android.ext.android.inject
import org.threeten.bp.Instant
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

class UserDetailFragment : BaseFragment() {
    companion object {
        /**
         * Item ids that onCreateOptionsMenu assigns and onOptionsItemSelected dispatches on.
         */
        private const val EDIT_ID = 0
        private const val TOGGLE_SUSPEND_ID = 1
        private const val DELETE_ID = 2
    }

    /**
     * Holds the latest value from the edit stream; it decides the menu, the title, back handling
     * and whether a duration pick rewrites the rationale text.
     */
    private var isEdit: Boolean = false
    private var isUserSuspended: Boolean = false
    /**
     * Recomputed only in view mode, from the user's accessExpiry; it hides the suspend menu item.
     */
    private var isExpired: Boolean = false

    override val viewModel: UserDetailViewModel by inject()

    private val args: UserDetailFragmentArgs by navArgs()

    private var warehouses: List<Warehouse> = emptyList()
    /**
     * Same order as the duration spinner entries, so durations[position] is the picked duration.
     */
    private var durations: List<UserDetailViewModel.Duration> = emptyList()

    private lateinit var originEditTextBackground: Drawable

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_user_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateTitle()

        // The form is read at click time, so the save request carries the current field and
        // spinner values.
        disposeOnDestroy(
            save.clicks()
                .subscribe { viewModel.input.saveClicked.accept(generateFormData()) }
        )

        disposeOnDestroy(email.textChanges()
            .map { it.toString() }
            .subscribe(viewModel.input.email)
        )

        disposeOnDestroy(name.textChanges()
            .map { it.toString() }
            .subscribe(viewModel.input.name)
        )

        // A Loading state leaves visibility alone; any other state shows save only if the current
        // edit value is true, and with no edit value yet the visibility stays unchanged.
        disposeOnDestroy(viewModel.output.saveButtonState.subscribe { state ->
            save.updateState(state)
            if (state != TierButton.State.Loading) {
                viewModel.output.edit.value?.let {
                    save.isVisible = it
                }
            }
        })

        // The list is kept so that warehouse.selectedItemPosition can be turned back into a
        // Warehouse id in generateFormData.
        disposeOnDestroy(viewModel.output.warehouses.subscribe {
            warehouses = it
            warehouse.adapter = ArrayAdapter<String>(
                warehouse.context,
                R.layout.layout_warehouse_spinner,
                R.id.spinnerTextView,
                it.map(Warehouse::label)
            )
        })

        disposeOnDestroy(viewModel.output.availableDurations
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Each spinner entry is this format string filled with the duration's title.
                val durationPrefix = requireContext().getString(R.string.user_detail_access_prefix)
                durations = it
                duration.adapter = ArrayAdapter<String>(
                    duration.context,
                    R.layout.layout_warehouse_spinner,
                    R.id.spinnerTextView,
                    it.map { String.format(durationPrefix, it.title) })
            })

        disposeOnDestroy(viewModel.output.edit.observeOn(AndroidSchedulers.mainThread()).subscribe {
            name.isEnabled = it
            email.isEnabled = it
            // The warehouse can be changed only while editing and when mechanicId is not -1.
            warehouse.isEnabled = it && args.mechanicId != -1
            duration.isVisible = it
            isEdit = it

            if (it) {
                save.isVisible = true
                name.showKeyboardAndRequestFocus()
            } else {
                // Leaving edit mode hides save unless a save is still loading; with no state
                // emitted yet the visibility stays unchanged.
                viewModel.output.saveButtonState.value?.let { state ->
                    save.isVisible = state is TierButton.State.Loading
                }
                originEditTextBackground = name.background

                // Each switch back to view mode adds one more subscription to the user stream; all
                // of them live until destroy.
                updateExpirationText()
            }

            // Rebuilds the menu so onCreateOptionsMenu sees the new isEdit.
            activity?.invalidateOptionsMenu()
            updateTitle()
        })

        // Subscribes once at start, so the user data renders even before edit ever emits false.
        updateExpirationText()

        // Turns the invite outcome into a result code for the calling activity and closes the
        // screen.
        disposeOnDestroy(viewModel.output.userInvited.subscribe { invited ->
            val result = if (invited) {
                UserDetailActivity.INVITE_RESULT_INVITED
            } else {
                UserDetailActivity.INVITE_RESULT_ALREADY_EXISTS
            }
            activity?.let {
                it.setResult(
                    Activity.RESULT_OK,
                    Intent().putExtra(UserDetailActivity.EXTRA_INVITE_RESULT, result)
                )
                it.finish()
            }
            activity?.finish()
        })

        disposeOnDestroy(viewModel.output.emailInvalid.subscribe {
            content.showErrorSnackbar(
                R.string.user_detail_invalid_email,
                Snackbar.LENGTH_SHORT
            )
        })

        disposeOnDestroy(viewModel.output.recipientWarning.subscribe {
            AlertDialog.Builder(requireContext())
                .setMessage(R.string.user_detail_invalid_recipient)
                .setPositiveButton(R.string.dialog_button_ok, null)
                .show()
        })

        // One snackbar per suspend-toggle outcome; Error shows the generic error text.
        disposeOnDestroy(viewModel.output.suspendSuccess.subscribe { state ->
            when (state) {
                is UserDetailViewModel.ToggleSuspendResult.Error -> content.showErrorSnackbar(
                    R.string.error_not_specified,
                    Snackbar.LENGTH_SHORT
                )
                is UserDetailViewModel.ToggleSuspendResult.Suspended -> content.showSnackbar(
                    R.string.access_control_suspend_user_success,
                    Snackbar.LENGTH_SHORT
                )
                is UserDetailViewModel.ToggleSuspendResult.Activated -> content.showSnackbar(
                    R.string.access_control_activate_user_success,
                    Snackbar.LENGTH_SHORT
                )
            }
        })

        disposeOnDestroy(viewModel.output.deleteInfo.subscribe {
            showDeleteConfirmation(it)
        })

        // A successful delete closes the screen; a failure shows a long error snackbar and the
        // screen stays open.
        disposeOnDestroy(viewModel.output.deleteResult.subscribe {
            if (it) activity?.finish()
            else view.showErrorSnackbar(R.string.error_not_specified, Snackbar.LENGTH_LONG)
        })

        // Sent after the output subscriptions are in place.
        viewModel.input.userId.accept(args.mechanicId)
        setHasOptionsMenu(true)

        // While editing, shows the projected expiry: the current instant plus
        // durations[position].toMillis(), formatted in the device's zone. In view mode a selection
        // changes nothing.
        duration.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            private lateinit var text: String
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                if (isEdit) {
                    // The format string is loaded on the first selection in edit mode and reused
                    // after that.
                    if (!::text.isInitialized) {
                        text = parent.context.getString(R.string.user_detail_access_expiry)
                    }
                    val expiryInstant = Instant.now().plusMillis(durations[position].toMillis())
                    val expiryDateTime = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm")
                        .withZone(ZoneId.systemDefault())
                        .format(expiryInstant)
                    durationRationale.setTextColor(requireContext().color(R.color.tierDarkBlue50))
                    durationRationale.text = String.format(text, expiryDateTime)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // empty
            }
        }
    }

    /**
     * Items are added only in view mode, so the menu is empty while editing. Edit and delete
     * always appear there; suspend appears only for a user who is neither suspended nor expired.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (isEdit == false) {
            menu.add(0, EDIT_ID, 0, R.string.user_detail_edit).let {
                it.setIcon(R.drawable.ic_edit_white_24dp)
                it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }

            if (isUserSuspended.not() && isExpired.not()) {
                menu.add(0, TOGGLE_SUSPEND_ID, 0, R.string.access_control_suspend_user).let {
                    it.setIcon(R.drawable.ic_pause_24dp)
                    it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                }
            }

            menu.add(0, DELETE_ID, 0, R.string.user_detail_delete).let {
                it.setIcon(R.drawable.ic_delete)
                it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
    }

    /**
     * Fills the fields from the user. The warehouse selection uses indexOf, which matches by
     * equals, so it gets -1 if warehouses hasn't loaded yet. first() throws if the user has no
     * warehouses.
     */
    private fun updateExpirationText() {
        disposeOnDestroy(viewModel.output.user.subscribe {
            name.setText(it.fullName)
            warehouse.setSelection(warehouses.indexOf(it.warehouses.first()))
            email.setText(it.email)

            isUserSuspended = it.status == ShelterUser.State.SUSPENDED

            if (isEdit == false) {
                // A null accessExpiry counts as not expired.
                isExpired = (it.accessExpiry?.isBefore(OffsetDateTime.now())) ?: false
                durationRationale.setTextColor(
                    requireContext().color(
                        if (isExpired) R.color.tierMagenta100
                        else R.color.tierDarkBlue50
                    )
                )
                durationRationale.text = getExpirationDateText(it, isExpired)
            }

            activity?.invalidateOptionsMenu()
        })
    }

    /**
     * Picks one of three texts: expired at a date, expires at a date, or never expires when
     * accessExpiry is null.
     */
    private fun getExpirationDateText(user: ShelterUser, isExpired: Boolean) = user.accessExpiry?.let {
        getString(
            if (isExpired) R.string.user_detail_access_expired else R.string.user_detail_access_expiry,
            DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm").withZone(ZoneId.systemDefault()).format(it)
        )
    } ?: getString(R.string.user_detail_access_doesnt_expire)

    private fun showToggleSuspendConfirmation() {
        // The destructured Triple picks the dialog texts for activating or for suspending, based
        // on the current status.
        val (title, message, positiveBtnText) = when (isUserSuspended) {
            true -> Triple(
                R.string.access_control_activate_dialog_title,
                R.string.access_control_activate_dialog_message,
                R.string.access_control_activate_dialog_positive
            )
            false -> Triple(
                R.string.access_control_suspend_dialog_title,
                R.string.access_control_suspend_dialog_message,
                R.string.access_control_suspend_dialog_positive
            )
        }
        // activity!! throws if the fragment is detached when the item is tapped.
        AlertDialog.Builder(activity!!)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.access_control_suspend_dialog_negative, null)
                .setPositiveButton(positiveBtnText) { dialog, _ ->
                    viewModel.input.suspend.trigger()
                    // Dismissed only after suspend is triggered; the negative button just closes
                    // the dialog.
                    dialog.dismiss()
                }
                .show()
    }

    /**
     * name comes from deleteInfo; only the positive button triggers the actual delete.
     */
    private fun showDeleteConfirmation(name: String) {
        AlertDialog.Builder(activity!!)
            .setMessage(getString(R.string.access_control_delete_dialog_message, name))
            .setNegativeButton(R.string.access_control_delete_dialog_negative, null)
            .setPositiveButton(R.string.access_control_delete_dialog_positive) { _, _ ->
                viewModel.input.delete.trigger()
            }
            .show()
    }

    /**
     * Returns true for the three own ids and defers any other item to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            EDIT_ID -> {
                viewModel.input.editClicked.trigger()
                true
            }
            TOGGLE_SUSPEND_ID -> {
                showToggleSuspendConfirmation()
                true
            }
            DELETE_ID -> {
                viewModel.input.deleteClicked.trigger()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    override fun onBackPressed(): Boolean {
        // In edit mode with a positive mechanicId, back leaves edit mode instead of the screen;
        // otherwise, including invite mode, back behaves normally.
        if (isEdit && args.mechanicId > 0) {
            viewModel.input.editClicked.trigger()
            return true
        }
        return super.onBackPressed()
    }

    override fun onPause() {
        // Hides the keyboard and clears focus before the fragment pauses.
        name.hideKeyboardAndClearFocus()
        super.onPause()
    }

    /**
     * Throws if either text is null or if a spinner's selected position does not index into its
     * list, for example -1 with nothing selected.
     */
    private fun generateFormData() = UserDetailViewModel.FormData(
        name.text!!.toString(),
        email.text!!.toString(),
        warehouses.get(warehouse.selectedItemPosition).id,
        durations.get(duration.selectedItemPosition).timeInDays
    )

    private fun updateTitle() {
        // Edit mode with a positive mechanicId gives the edit title, edit mode otherwise gives the
        // invite title, and view mode gives the plain detail title.
        val titleRes = when {
            isEdit && args.mechanicId > 0 -> R.string.user_detail_title_edit
            isEdit -> R.string.user_detail_title_invite
            else -> R.string.user_detail_title
        }
        (activity as? UserDetailActivity)
            ?.updateTitle(titleRes)
    }
}
