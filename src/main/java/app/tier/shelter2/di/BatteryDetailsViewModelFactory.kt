/*
 * Builds a BatteryDetailsViewModel in Koin's definition shape, a Scope receiver plus parameters,
 * taking its use case and crash tracker from the scope it runs in.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.batterydetails.BatteryDetailsViewModel
import app.tier.shelter2.usecase.BatteryDetailsUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object BatteryDetailsViewModelFactory : Function2<Scope, ParametersHolder, BatteryDetailsViewModel> {

    override operator fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder

    ): BatteryDetailsViewModel = BatteryDetailsViewModel(
        scope.get<BatteryDetailsUseCase>(),
        scope.get<CrashTracker>()
    )

}
