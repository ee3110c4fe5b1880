package app.tier.shelter2.ui.loading

import app.tier.shelter2.ui.base.BaseViewModel

/**
 * ViewModel for [LoadingFragment].
 */
class LoadingFragmentViewModel : BaseViewModel() {
}
