package app.tier.shelter2.ui.base

import androidx.annotation.CallSuper
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Base view model. The Base* views report their view lifecycle to it, and it disposes the work
 * registered through disposeOnPause and disposeOnDestroy accordingly, as BaseFragment does.
 */
open class BaseViewModel : ViewModel() {

    private var aliveDisposableBag = CompositeDisposable()
    private var foregroundDisposableBag = CompositeDisposable()

    @CallSuper
    open fun onViewCreated() {
        aliveDisposableBag = CompositeDisposable()
    }

    @CallSuper
    open fun onViewDestroyed() {
        aliveDisposableBag.clear()
    }

    @CallSuper
    open fun onViewResumed() {
        foregroundDisposableBag = CompositeDisposable()
    }

    @CallSuper
    open fun onViewPaused() {
        foregroundDisposableBag.clear()
    }

    /**
     * Disposes the disposable on every [onViewPaused] call.
     */
    protected fun Disposable.disposeOnPause() = foregroundDisposableBag.add(this)

    /**
     * Disposes the disposable on every [onViewDestroyed] call.
     */
    protected fun Disposable.disposeOnDestroy() = aliveDisposableBag.add(this)

    @JvmName("disposeOnPauseOf")
    protected fun disposeOnPause(disposable: Disposable) = disposable.disposeOnPause()

    @JvmName("disposeOnDestroyOf")
    protected fun disposeOnDestroy(disposable: Disposable) = disposable.disposeOnDestroy()
}
