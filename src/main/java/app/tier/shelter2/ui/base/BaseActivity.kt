package app.tier.shelter2.ui.base

import android.os.Bundle
import android.view.MenuItem
import androidx.annotation.CallSuper
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Base activity class. Extends the receiver activity and encapsulates disposable cleanup.
 */
abstract class BaseActivity : ReceiverAppCompatActivity() {

    private var aliveDisposableBag = CompositeDisposable()
    private var foregroundDisposableBag = CompositeDisposable()

    protected abstract val viewModel: BaseViewModel

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh bag is made on each creation. Register disposeOnDestroy work only after this
        // call, or it lands in the replaced bag.
        aliveDisposableBag = CompositeDisposable()
        viewModel.onViewCreated()
    }

    @CallSuper
    override fun onDestroy() {
        // Cleared before super.onDestroy, so subscriptions stop while the activity is still
        // intact.
        aliveDisposableBag.clear()
        viewModel.onViewDestroyed()
        super.onDestroy()
    }

    @CallSuper
    override fun onResume() {
        super.onResume()
        // Replaced on each resume. disposeOnPause work registered before onResume goes to the old
        // bag.
        foregroundDisposableBag = CompositeDisposable()
        viewModel.onViewResumed()
    }

    @CallSuper
    override fun onPause() {
        foregroundDisposableBag.clear()
        viewModel.onViewPaused()
        super.onPause()
    }

    /**
     * Sends the back pressed event to the currently displayed fragment.
     */
    override fun onBackPressed() {
        val baseFragment = baseFragment
        if (baseFragment is BaseFragment) {
            // A fragment returning true consumes the event; otherwise the default back handling
            // runs.
            if (!baseFragment.onBackPressed()) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * checks if the currently displayed base fragment has handled the selection. if not the event will be delegated to
     * the activity implementation.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val baseFragment = baseFragment as? BaseFragment ?: return super.onOptionsItemSelected(item)

        return baseFragment.onOptionsItemSelected(item) || super.onOptionsItemSelected(item)
    }

    /**
     * Disposes the disposable on every [onPause] call.
     */
    protected fun Disposable.disposeOnPause() = foregroundDisposableBag.add(this)

    /**
     * Disposes the disposable on every [onDestroy] call.
     */
    protected fun Disposable.disposeOnDestroy() = aliveDisposableBag.add(this)

    @JvmName("disposeOnPauseOf")
    protected fun disposeOnPause(disposable: Disposable) = disposable.disposeOnPause()

    @JvmName("disposeOnDestroyOf")
    protected fun disposeOnDestroy(disposable: Disposable) = disposable.disposeOnDestroy()

    private val baseFragment: Fragment?
        get() {
            // Null when no NavHostFragment is attached or it shows no child, so events fall back
            // to the activity.
            val fragment = supportFragmentManager.fragments.firstOrNull { it is NavHostFragment }
            return fragment?.childFragmentManager?.fragments?.firstOrNull()
        }
}
