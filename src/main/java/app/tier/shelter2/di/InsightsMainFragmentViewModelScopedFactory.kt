/*
 * Constructs InsightsMainFragmentViewModel from a warehouse use case, navigation use case, event
 * bus and crash tracker found in the scope. It is the creation step for the scoped definition
 * registered by InsightsMainFragmentViewModelScopeDefinition.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.base.EventBus
import app.tier.shelter2.ui.insights.InsightsMainFragmentViewModel
import app.tier.shelter2.usecase.NavigationUseCase
import app.tier.shelter2.usecase.WarehouseUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object InsightsMainFragmentViewModelScopedFactory :
    Function2<Scope, ParametersHolder, InsightsMainFragmentViewModel> {

    override operator fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder

    ): InsightsMainFragmentViewModel = InsightsMainFragmentViewModel(
        scope.get<WarehouseUseCase>(),
        scope.get<NavigationUseCase>(),
        scope.get<EventBus>(),
        scope.get<CrashTracker>()
    )

}
