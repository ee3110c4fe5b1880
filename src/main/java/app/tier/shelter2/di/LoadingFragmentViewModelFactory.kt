/*
 * Gives Koin a LoadingFragmentViewModel in definition form; no dependencies are needed, so each
 * call constructs a new one.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.loading.LoadingFragmentViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object LoadingFragmentViewModelFactory : Function2<Scope, ParametersHolder, LoadingFragmentViewModel> {

    override operator fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder

    ): LoadingFragmentViewModel = LoadingFragmentViewModel()

}
