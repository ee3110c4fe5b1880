package app.tier.shelter2.ui.base

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.annotation.CallSuper
import androidx.fragment.app.Fragment
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Base fragment class. Provides onBackPressed and notifies the view model of the view lifecycle.
 * Encapsulates disposal mechanism.
 */
abstract class BaseFragment : Fragment() {

    private var aliveDisposableBag = CompositeDisposable()
    private var foregroundDisposableBag = CompositeDisposable()

    protected abstract val viewModel: BaseViewModel

    @CallSuper
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tied to the view, not the fragment: the fragment can outlive its view, e.g. on the back
        // stack, and later get a new one.
        aliveDisposableBag = CompositeDisposable()
        viewModel.onViewCreated()
    }

    @CallSuper
    override fun onDestroyView() {
        // Cleared before super.onDestroyView, so subscriptions stop while the views still exist.
        aliveDisposableBag.clear()
        viewModel.onViewDestroyed()
        super.onDestroyView()
    }

    @CallSuper
    override fun onResume() {
        super.onResume()
        foregroundDisposableBag = CompositeDisposable()
        viewModel.onViewResumed()
    }

    @CallSuper
    override fun onPause() {
        // Cleared on every pause, so work added via disposeOnPause must be subscribed again after
        // the next resume.
        foregroundDisposableBag.clear()
        viewModel.onViewPaused()
        super.onPause()
    }

    /**
     * @return true if the fragment handles the backPressed event true or false. True means event will not be
     * processed further. False means it will be delegated to the activity.
     */
    open fun onBackPressed() = false

    /**
     * Returns true if a menu element has been handled.
     */
    @CallSuper
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return false
    }

    /**
     * Disposes the disposable on every [onPause] call.
     */
    protected fun Disposable.disposeOnPause() = foregroundDisposableBag.add(this)

    /**
     * Disposes the disposable on every [onDestroyView] call.
     */
    protected fun Disposable.disposeOnDestroy() = aliveDisposableBag.add(this)

    @JvmName("disposeOnPauseOf")
    protected fun disposeOnPause(disposable: Disposable) = disposable.disposeOnPause()

    @JvmName("disposeOnDestroyOf")
    protected fun disposeOnDestroy(disposable: Disposable) = disposable.disposeOnDestroy()
}
