/*
 * Creates a ScooterWelcomeFragmentViewModel from a MaintenanceUseCase and a CrashTracker. Both are
 * looked up in the Koin scope passed to invoke.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.vehicledetails.maintenance.scooter.ScooterWelcomeFragmentViewModel
import app.tier.shelter2.usecase.MaintenanceUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ScooterWelcomeFragmentViewModelDefinition :
    Function2<Scope, ParametersHolder, ScooterWelcomeFragmentViewModel> {
  /**
   * Arguments are evaluated left to right, so the use case is resolved before the CrashTracker. If
   * either lookup fails, no view model is returned.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): ScooterWelcomeFragmentViewModel =
      ScooterWelcomeFragmentViewModel(
      useCase = scope.get<MaintenanceUseCase>(),
      crashTracker = scope.get<CrashTracker>()
  )
}
