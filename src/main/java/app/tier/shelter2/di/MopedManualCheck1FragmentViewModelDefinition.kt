/*
 * Creates a MopedManualCheck1FragmentViewModel from a MaintenanceUseCase and a CrashTracker. Both
 * are looked up in the Koin scope passed to invoke.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.vehicledetails.maintenance.moped.MopedManualCheck1FragmentViewModel
import app.tier.shelter2.usecase.MaintenanceUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MopedManualCheck1FragmentViewModelDefinition :
    Function2<Scope, ParametersHolder, MopedManualCheck1FragmentViewModel> {
  /**
   * The use case is resolved before the CrashTracker because arguments are evaluated left to
   * right. If either lookup fails, it throws and no view model is built.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): MopedManualCheck1FragmentViewModel =
      MopedManualCheck1FragmentViewModel(
      useCase = scope.get<MaintenanceUseCase>(),
      crashTracker = scope.get<CrashTracker>()
  )
}
