/*
 * Creates a MopedFunctionalCheckFragmentViewModel from a MaintenanceUseCase and a CrashTracker.
 * Both are looked up in the Koin scope passed to invoke.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.vehicledetails.maintenance.moped.MopedFunctionalCheckFragmentViewModel
import app.tier.shelter2.usecase.MaintenanceUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MopedFunctionalCheckFragmentViewModelDefinition :
    Function2<Scope, ParametersHolder, MopedFunctionalCheckFragmentViewModel> {
  /**
   * Arguments are evaluated left to right, so the use case is resolved before the CrashTracker. A
   * failed lookup of either one throws, and no view model is returned.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): MopedFunctionalCheckFragmentViewModel =
      MopedFunctionalCheckFragmentViewModel(
      useCase = scope.get<MaintenanceUseCase>(),
      crashTracker = scope.get<CrashTracker>()
  )
}
