/*
 * Builds MyFleetMainFragmentViewModel from six dependencies looked up in the calling scope: three
 * use cases, user preferences, the event bus and the crash tracker. It has the same
 * Scope-plus-parameters shape as the other scoped factories here.
 */
package app.tier.shelter2.di

import app.tier.shelter2.datasource.UserPreferencesDataSource
import app.tier.shelter2.ui.base.EventBus
import app.tier.shelter2.ui.myfleet.MyFleetMainFragmentViewModel
import app.tier.shelter2.usecase.NavigationUseCase
import app.tier.shelter2.usecase.VehicleControlUseCase
import app.tier.shelter2.usecase.WarehouseUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object MyFleetMainFragmentViewModelScopedFactory :
    Function2<Scope, ParametersHolder, MyFleetMainFragmentViewModel> {

    /**
     * Arguments are positional, so this lookup order must track the constructor's parameter order.
     */
    override operator fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder

    ): MyFleetMainFragmentViewModel = MyFleetMainFragmentViewModel(
        scope.get<WarehouseUseCase>(),
        scope.get<NavigationUseCase>(),
        scope.get<VehicleControlUseCase>(),
        scope.get<UserPreferencesDataSource>(),
        scope.get<EventBus>(),
        scope.get<CrashTracker>()
    )

}
