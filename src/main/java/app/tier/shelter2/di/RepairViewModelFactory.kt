/*
 * Creates a RepairViewModel from the given Koin scope, resolving its four dependencies, including
 * frontForkIdUseCase and dataSource, by type with no qualifier.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.repair.RepairViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object RepairViewModelFactory :
    (Scope, ParametersHolder) -> RepairViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): RepairViewModel =
        scope.run {
            RepairViewModel(
                repairUseCase = get(parameters = null, qualifier = null),
                frontForkIdUseCase = get(parameters = null, qualifier = null),
                dataSource = get(parameters = null, qualifier = null),
                crashTracker = get(parameters = null, qualifier = null),
            )
        }
}
