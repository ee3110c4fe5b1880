/*
 * Builds IdentifyViewModel from six scope lookups: two use cases, two data sources, a crash
 * tracker and a Moshi instance. IdentifyViewModelScopeDefinition wraps it in a scoped factory, so
 * it runs once per scope instance.
 */
package app.tier.shelter2.di

import app.tier.shelter2.datasource.UserPreferencesDataSource
import app.tier.shelter2.datasource.VehicleHistoryDataSource
import app.tier.shelter2.ui.identify.IdentifyViewModel
import app.tier.shelter2.usecase.IdentifyUseCase
import app.tier.shelter2.usecase.VehicleLocationUpdateUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker
import com.squareup.moshi.Moshi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object IdentifyViewModelScopedFactory : Function2<Scope, ParametersHolder, IdentifyViewModel> {

    /**
     * Lookups run in the order of the constructor's parameters; each type needs a binding visible
     * from this scope.
     */
    override operator fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder

    ): IdentifyViewModel = IdentifyViewModel(
        scope.get<IdentifyUseCase>(),
        scope.get<VehicleLocationUpdateUseCase>(),
        scope.get<UserPreferencesDataSource>(),
        scope.get<VehicleHistoryDataSource>(),
        scope.get<CrashTracker>(),
        scope.get<Moshi>()
    )

}
