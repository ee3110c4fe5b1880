/*
 * Shows one work order's details and turns a submit click into feedback results for the view
 * model. Each onResume subscribes to the view model's loading, work order and submission outputs
 * and binds them to the views. It wires submit clicks to gather results from the feedback list
 * adapter. Only then does it push the navigation arguments into the view model inputs. Every
 * subscription is handed to disposeOnPause, so the bindings are rebuilt on each resume.
 */
package app.tier.shelter2.ui.vehicledetails.workorder

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import app.tier.shelter2.R
import app.tier.shelter2.model.ExternalLink
import app.tier.shelter2.model.Feedback
import app.tier.shelter2.model.FeedbackResult
import app.tier.shelter2.ui.base.BaseFragment
import app.tier.shelter2.ui.links.ExternalLinkAdapter
import app.tier.shelter2.ui.links.WebContentActivity
import app.tier.shelter2.utils.showErrorSnackbar
import coil.Coil
import coil.api.load
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.view.clicks
import io.reactivex.Single
import kotlinx.android.synthetic.main.fragment_work_order_detail.*
import org.koin.android.ext.android.inject

class WorkOrderFragment : BaseFragment() {

  /**
   * Koin supplies the view model, while navArgs reads the typed arguments from this fragment's
   * arguments.
   */
  override val viewModel: WorkOrderViewModel by inject()
  private val args: WorkOrderFragmentArgs by navArgs()

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ) = inflater.inflate(R.layout.fragment_work_order_detail, container, false)

  override fun onResume() {
    super.onResume()

    // Binds the UI state depending on the ViewModel's outputs.
    with(viewModel) {
      // Mirrors the loading state onto the submit button.
      disposeOnPause(output.loading.subscribe {
        submitWorkOrder.isLoading = it
      })

      // Each emitted work order rebinds all content, including fresh adapters for the feedback and
      // link lists.
      disposeOnPause(output.workOrder.subscribe { workOrder ->
        workOrderTitle.text = workOrder.title
        workOrderDescription.text = workOrder.description
        loadImage(workOrder.imageUrl)
        populateFeedbacks(workOrder.feedbacks)
        populateLinks(workOrder.links)

        // Only an AppCompatActivity host exposes supportActionBar; other hosts show the title only
        // in the layout.
        if (activity is AppCompatActivity) {
          (activity as AppCompatActivity).supportActionBar?.title = workOrder.title
        }
      })

      // Success closes the host activity, while MissingFeedback and Error both show a long error
      // snackbar with different messages.
      disposeOnPause(output.submissionResult.subscribe { result ->
        when (result) {
          is WorkOrderViewModel.SubmissionResult.Success -> activity?.finish()
          is WorkOrderViewModel.SubmissionResult.MissingFeedback -> displayError(R.string.work_order_detail_missing_feedback)
          is WorkOrderViewModel.SubmissionResult.Error -> displayError(R.string.work_order_detail_error)
        }
      })
    }

    // Binds the ViewModel inputs depending on the UI actions.
    disposeOnPause(
        submitWorkOrder.clicks()
            .flatMap { gatherFeedbackResults().toObservable() }
            .subscribe(viewModel.input.feedbackResults)
    )

    // Runs on every resume, so the same arguments are re-sent each time the screen returns.
    with(viewModel) {
      // Initializes the view model
      input.workOrderId.accept(args.workOrderId)
      input.vehicleCode.accept(args.vehicleCode)
      input.vehicleId.accept(args.vehicleId)
    }
  }

  /**
   * An empty list hides the section; otherwise a new FeedbackAdapter replaces any earlier one,
   * along with what it held.
   */
  private fun populateFeedbacks(feedbacks: List<Feedback>) {
    if (feedbacks.isEmpty()) {
      workOrderFeedbacks.isGone = true
    } else {
      with(workOrderFeedbacks) {
        isVisible = true
        layoutManager = LinearLayoutManager(context)
        adapter = FeedbackAdapter(feedbacks)
      }
    }
  }

  private fun populateLinks(links: List<ExternalLink>) {
    if (links.isEmpty()) {
      workOrderLinks.isGone = true
    } else {
      with(workOrderLinks) {
        isVisible = true
        layoutManager = LinearLayoutManager(context)
        setHasFixedSize(true)
        // Each click opens WebContentActivity with the link and a fixed path, and SINGLE_TOP
        // reuses that activity if it is already on top.
        adapter = ExternalLinkAdapter(links) { link ->
          val intent = Intent(context, WebContentActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("EXTERNAL_LINK", link)
            putExtra("LINK_PATH", "/work-order/link/")
          }

          startActivity(intent)
        }
      }
    }
  }

  /**
   * A null URL hides the image and clears Coil's memory cache; a failed load shows img_error
   * instead.
   */
  private fun loadImage(imageUrl: String?) {
    workOrderImage.run {
      if (imageUrl != null) {
        isVisible = true
        load(imageUrl) {
          crossfade(true)
          error(R.drawable.img_error)
        }
      } else {
        isGone = true
        Coil.loader().clearMemory()
      }
    }
  }

  private fun gatherFeedbackResults(): Single<List<FeedbackResult>> {
    // Falls back to an empty list when no FeedbackAdapter is set, as happens after an empty
    // feedback list.
    val adapter = workOrderFeedbacks.adapter as? FeedbackAdapter
    return adapter?.getResults() ?: Single.just(emptyList())
  }

  private fun displayError(message: Int) {
    // Does nothing when the fragment has no view.
    view?.let {
      it.showErrorSnackbar(
          message = message,
          duration = Snackbar.LENGTH_LONG
      )
    }
  }
}
