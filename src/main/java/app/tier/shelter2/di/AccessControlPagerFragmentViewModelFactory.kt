/*
 * Builds an AccessControlPagerFragmentViewModel for Koin by resolving its use case, event bus and
 * crash tracker from the scope it is invoked with.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.accesscontrol.list.AccessControlPagerFragmentViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object AccessControlPagerFragmentViewModelFactory :
    (Scope, ParametersHolder) -> AccessControlPagerFragmentViewModel {
    /**
     * The parameters holder is not read, and each dependency is looked up by type alone, with no
     * qualifier.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): AccessControlPagerFragmentViewModel =
        scope.run {
            AccessControlPagerFragmentViewModel(
                useCase = get(parameters = null, qualifier = null),
                eventBus = get(parameters = null, qualifier = null),
                crashTracker = get(parameters = null, qualifier = null),
            )
        }
}
