/*
 * Shows one battery's details and lets the user pick a damage reason before decommissioning it.
 * onResume binds each view model output stream to a view on the main thread, and each subscription
 * is disposed on pause. It then forwards button clicks and text edits to the view model inputs. It
 * pushes the navigation argument's battery id into viewModel.batteryId last, once every
 * subscription exists. Damage reasons are rebuilt as BatteryDamageItem rows. The chosen one is
 * kept in viewModel.selectedBatteryDamage, which setupPreselection reads back whenever the list is
 * redrawn.
 */
package app.tier.shelter2.ui.batterydetails

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.navigation.fragment.navArgs
import app.tier.shelter2.R
import app.tier.shelter2.model.BatteryDamage
import app.tier.shelter2.ui.base.BaseFragment
import app.tier.shelter2.ui.component.BatteryDamageItem
import app.tier.shelter2.ui.component.TierButton
import app.tier.shelter2.utils.showKeyboard
import app.tier.shelter2.utils.showErrorSnackbar
import app.tier.shelter2.utils.twoLinedText
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding3.view.clicks
import io.reactivex.android.schedulers.AndroidSchedulers
import org.koin.android.ext.android.inject

class BatteryDetailsFragment : BaseFragment() {
    override val viewModel: BatteryDetailsViewModel by inject()

    private val args: BatteryDetailsFragmentArgs by navArgs()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_battery_details, container, false)
    }

    override fun onResume() {
        super.onResume()
        viewModel.batteryId
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // The id arrives as a plain value and is shown under a fixed label through
                // twoLinedText.
                view!!.findViewById<TextView>(R.id.batteryIdTextView).twoLinedText(
                    getString(R.string.battery_details_battery_id),
                    it
                )
            }
            .disposeOnPause()

        viewModel.output.batteryDamageList
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::displayDamageList)
            .disposeOnPause()

        viewModel.output.shouldDisplayOtherReasonContainer
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                view!!.findViewById<View>(R.id.otherReasonContainer).isVisible = it
            }
            .disposeOnPause()

        viewModel.output.shouldEnableDecommissionButton
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                view!!.findViewById<TierButton>(R.id.decommissionButton).isEnabled = it
            }
            .disposeOnPause()

        // Success and fatal errors both end the host activity, but only when it is a
        // BatteryDetailsActivity; in any other host the emission does nothing.
        viewModel.output.decommissionSuccess
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                (activity as? BatteryDetailsActivity)?.finishWithSuccess()
            }
            .disposeOnPause()

        viewModel.output.decommissionError
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Unlike the other handlers, this one uses view safely, so an emission after the
                // view is gone shows no snackbar and does not throw.
                view?.showErrorSnackbar(R.string.battery_details_error, Snackbar.LENGTH_SHORT)
            }
            .disposeOnPause()

        viewModel.output.fatalError
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                (activity as? BatteryDetailsActivity)?.finishWithError()
            }
            .disposeOnPause()

        viewModel.output.loading
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                view!!.findViewById<View>(R.id.progressBar).isVisible = it
            }
            .disposeOnPause()

        viewModel.output.buttonLoading
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                view!!.findViewById<TierButton>(R.id.decommissionButton).isLoading = it
            }
            .disposeOnPause()

        // Raw click events go straight into the decommissionTapped consumer, so any enabling and
        // loading checks come from the view model's outputs, not from this subscription.
        view!!.findViewById<View>(R.id.decommissionButton)
            .clicks()
            .subscribe(viewModel.input.decommissionTapped)
            .disposeOnPause()

        view!!.findViewById<TextView>(R.id.otherReasonEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // A null Editable is sent as an empty string, so the view model always receives a
                // non-null description.
                viewModel.input.otherDamageDescription.accept(s?.toString() ?: "")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Accepting the id only after all bindings are set up lets the id subscriber above run for
        // this value.
        viewModel.batteryId.accept(args.batteryId)
    }

    private fun displayDamageList(damageList: List<BatteryDamage>) {
        // The container is cleared first, so each emitted list replaces the rows instead of
        // appending to them.
        view!!.findViewById<LinearLayout>(R.id.decommissionReasonContainer).removeAllViews()
        damageList.forEach { damage ->
            BatteryDamageItem(requireContext()).also { damageItem ->
                damageItem.setupItem(damage)
                // This restores the highlight when the list is emitted again after a choice was
                // already made.
                setupPreselection(damageItem)
                // The fragment updates the highlights before reporting the choice, so
                // selectedBatteryDamage holds the new value only after the rows reflect it.
                damageItem.onClickAction = { selectedDamage ->
                    handleItemSelection(selectedDamage)
                    viewModel.selectedBatteryDamage.accept(selectedDamage)
                }
                view!!.findViewById<LinearLayout>(R.id.decommissionReasonContainer).addView(damageItem)
            }
        }
    }

    private fun handleItemSelection(selectedDamage: BatteryDamage) {
        view!!.findViewById<ViewGroup>(R.id.decommissionReasonContainer).children.forEach { child ->
            if (child is BatteryDamageItem) {
                // The check depends only on the tapped damage, so it runs once for every item row
                // in the container.
                if (viewModel.isOtherBatteryDamage(selectedDamage)) {
                    view!!.findViewById<TextInputLayout>(R.id.otherReasonTextInputLayout).requestFocus()
                    requireContext().showKeyboard(view!!.findViewById(R.id.otherReasonEditText))
                }
                // Matching is by batteryDamageId, not by object identity. For example, with rows
                // whose ids are 1, 2 and 3, tapping id 2 selects only that row and clears the
                // other two.
                child.isItemSelected = child.batteryDamage.batteryDamageId == selectedDamage.batteryDamageId
            }
        }
    }

    // Marks the item as selected if it matches the damage already chosen in the view model
    private fun setupPreselection(item: BatteryDamageItem) {
        // A null value means nothing has been chosen yet, so the item keeps its default selection
        // state.
        viewModel.selectedBatteryDamage.value?.let { selectedDamage ->
            item.isItemSelected = item.batteryDamage.batteryDamageId == selectedDamage.batteryDamageId
        }
    }
}
