/*
 * Creates a SummaryMainFragmentViewModel from the given Koin scope, resolving its maintenance use
 * case, vehicle control use case and crash tracker by type.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.vehicledetails.maintenance.SummaryMainFragmentViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SummaryMainFragmentViewModelFactory :
    (Scope, ParametersHolder) -> SummaryMainFragmentViewModel {
    /**
     * Koin calls this when the scoped definition is first requested within a scope instance, and
     * the parameters holder goes unused.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): SummaryMainFragmentViewModel =
        scope.run {
            SummaryMainFragmentViewModel(
                maintenanceUseCase = get(parameters = null, qualifier = null),
                vehicleControlUseCase = get(parameters = null, qualifier = null),
                crashTracker = get(parameters = null, qualifier = null),
            )
        }
}
