/*
 * Shows only a progress-bar layout while its view model, resolved from the fragment's default Koin
 * scope, backs the base fragment.
 */
package app.tier.shelter2.ui.loading

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.tier.shelter2.R
import app.tier.shelter2.ui.base.BaseFragment

import org.koin.android.ext.android.getDefaultScope

/**
 * A simple [Fragment] subclass.
 *
 */
class LoadingFragment : BaseFragment() {

    /**
     * Resolved lazily, so the Koin lookup runs when viewModel is first read, not when the fragment
     * is constructed.
     */
    override val viewModel: LoadingFragmentViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getDefaultScope().get<LoadingFragmentViewModel>()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.layout_progress_bar, container, false)
    }
}
