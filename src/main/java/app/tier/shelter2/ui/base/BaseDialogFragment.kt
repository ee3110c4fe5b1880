/*
 * Ties a dialog's RxJava subscriptions and its view model to the dialog's view and foreground
 * lifecycles. Subclasses add each Disposable to one of two bags through the extension functions.
 * The view bag lives from onViewCreated to onDestroyView, and the foreground bag lives from
 * onResume to onPause. At the end of each span the bag is cleared and the view model is notified.
 */
package app.tier.shelter2.ui.base

import android.os.Bundle
import android.view.View
import androidx.annotation.CallSuper
import androidx.fragment.app.DialogFragment
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

abstract class BaseDialogFragment : DialogFragment() {
    private var aliveDisposableBag = CompositeDisposable()
    private var foregroundDisposableBag = CompositeDisposable()

    protected abstract val viewModel: BaseViewModel

    @CallSuper
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A fresh bag per view keeps disposables from an earlier view out of the new one after the
        // view is recreated.
        aliveDisposableBag = CompositeDisposable()
        viewModel.onViewCreated()
    }

    @CallSuper
    override fun onDestroyView() {
        super.onDestroyView()
        aliveDisposableBag.clear()
        viewModel.onViewDestroyed()
    }

    @CallSuper
    override fun onResume() {
        super.onResume()
        foregroundDisposableBag = CompositeDisposable()
        viewModel.onViewResumed()
    }

    @CallSuper
    override fun onPause() {
        super.onPause()
        foregroundDisposableBag.clear()
        viewModel.onViewPaused()
    }

    protected fun Disposable.disposeOnPause() = foregroundDisposableBag.add(this)

    protected fun Disposable.disposeOnDestroy() = aliveDisposableBag.add(this)
}
