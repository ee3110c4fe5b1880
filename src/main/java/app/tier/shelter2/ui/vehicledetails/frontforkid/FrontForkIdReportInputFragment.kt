/*
 * Lets the user build a new front fork id from a type spinner and a trimmed free-text second part,
 * pushing every edit into the view model's newFrontForkId relay. onViewCreated reads the vehicle
 * code and an optional old id from the arguments, then initViews wires the input listeners before
 * any prefill. onResume subscribes to the view model outputs to drive the update button, loading
 * state and error styling, and to finish the host activity. Output and click subscriptions are
 * disposed on pause and rebuilt on every resume, while the text subscription lives until destroy.
 */
package app.tier.shelter2.ui.vehicledetails.frontforkid

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat

import app.tier.shelter2.R
import app.tier.shelter2.ui.base.BaseFragment
import app.tier.shelter2.ui.component.TierButton
import app.tier.shelter2.utils.onItemSelected
import app.tier.shelter2.utils.trigger

import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.widget.textChanges

import io.reactivex.android.schedulers.AndroidSchedulers

import org.koin.android.ext.android.inject

class FrontForkIdReportInputFragment : BaseFragment() {

  companion object {
    const val EXTRA_VEHICLE_CODE = "vehicleCode"
    const val EXTRA_FRONT_FORK_ID = "frontForkId"
  }

  // inject ViewModel
  override val viewModel: FrontForkIdReportInputFragmentViewModel by inject()

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // inflate layout
    return inflater.inflate(R.layout.fragment_front_fork_id_report_input, container, false)
  }

  // region Lifecycles

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // get fragment arguments
    requireArguments().apply {
      // A missing vehicle code is forwarded as -1.
      this.getInt(EXTRA_VEHICLE_CODE, -1).also {
        viewModel.input.vehicleCode.accept(it)
      }
      // An absent or invalid stored id yields null, so nothing is prefilled and oldFrontForkId is
      // never fed.
      val oldFrontForkId = this.getString(EXTRA_FRONT_FORK_ID, "").let {
        when (viewModel.isValidFrontForkId(it)) {
          true -> FrontForkId.fromString(it)
          false -> null
        }
      }
      // initialize views
      initViews(oldFrontForkId)
    }
  }

  private fun initViews(oldFrontForkId: FrontForkId?) {

    // initialize spinner (type)
    val spinner = requireView().findViewById<AppCompatSpinner>(R.id.typeSpinner)
    val hint = getString(R.string.front_fork_id_report_input_type_spinner)
    // The hint is prepended as the first row, so every real type sits one position later in the
    // spinner than in getTypeValues.
    val adapter = buildFrontForkIdSpinnerAdapter(hint, viewModel.getTypeValues())
    spinner.adapter = adapter
    spinner.onItemSelected {
      val type = it.toString()
      // Choosing the hint row leaves the current id unchanged.
      if (type == hint) return@onItemSelected
      // Relies on newFrontForkId already holding a value; each edit copies it and replaces only
      // one field.
      val newFrontForkId = viewModel.input.newFrontForkId.value!!
      viewModel.input.newFrontForkId.accept(newFrontForkId.copy(type = type))
    }

    // initialize text listener (second part of id)
    val editText = requireView().findViewById<TextView>(R.id.secondPartOfIdEditText)
    // rxbinding's textChanges emits the current text on subscribe, so the relay receives the
    // field's initial content right away.
    editText.textChanges()
      .subscribe {
        val newFrontForkId = viewModel.input.newFrontForkId.value!!
        viewModel.input.newFrontForkId.accept(newFrontForkId.copy(secondPartOfId = it.trim().toString()))
      }.disposeOnDestroy()

    // prefill old front fork id
    oldFrontForkId?.let {
      viewModel.input.oldFrontForkId.accept(it)
      prefillInputFields(it)
    }
  }

  private fun prefillInputFields(frontForkId: FrontForkId) {
    // prefill spinner
    val index = viewModel.getTypeValues().indexOf(frontForkId.type) + 1
    if(index != -1) {
      requireView().findViewById<AppCompatSpinner>(R.id.typeSpinner).setSelection(index)
    }
    // prefill edittext
    requireView().findViewById<EditText>(R.id.secondPartOfIdEditText).setText(frontForkId.secondPartOfId)
  }

  /**
   * Subscribing here and disposing on pause keeps view updates and activity calls to the resumed
   * period.
   */
  override fun onResume() {
    super.onResume()
    viewModel.output.shouldEnableUpdate
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe {
        requireView().findViewById<TierButton>(R.id.updateButton).isEnabled = it
      }.disposeOnPause()

    viewModel.output.loading
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe {
        requireView().findViewById<View>(R.id.progressBar).visibility = if(it) View.VISIBLE else View.GONE
        // INVISIBLE rather than GONE keeps the main contents' layout space while the progress bar
        // shows.
        requireView().findViewById<View>(R.id.mainContents).visibility = if(it) View.INVISIBLE else View.VISIBLE
      }.disposeOnPause()

    viewModel.output.secondPartOfIdError
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe { resource ->
        requireView().findViewById<EditText>(R.id.secondPartOfIdEditText).background = ContextCompat.getDrawable(requireContext(), resource.backgroundDrawable)
        requireView().findViewById<View>(R.id.secondPartOfIdErrorTextView).visibility = if(resource.isVisible) View.VISIBLE else View.GONE
      }.disposeOnPause()

    viewModel.output.updateSuccess
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe {
        (activity as FrontForkIdReportActivity).finishWithSuccess()
      }.disposeOnPause()

    viewModel.output.updateError
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe {
        (activity as FrontForkIdReportActivity).finishWithError()
      }.disposeOnPause()

    // bind click listener
    requireView().findViewById<View>(R.id.updateButton).clicks()
      .subscribe {
        viewModel.input.updateTapped.trigger()
      }.disposeOnPause()
  }

  // endregion

  // region Spinner Adapters

  private fun buildFrontForkIdSpinnerAdapter(hint: String, items: List<String>): FrontForkIdSpinnerAdapter<String> {
    // Builds the adapter with the hint prepended; the drop-down rows use a separate item layout.
    return FrontForkIdSpinnerAdapter(requireContext(), R.layout.textview_spinner, listOf(hint) + items).also {
      it.setDropDownViewResource(R.layout.textview_spinner_item)
    }
  }

  // endregion
}
